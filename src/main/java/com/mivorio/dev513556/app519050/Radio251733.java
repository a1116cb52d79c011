/*
 * Runs the radio screen. It shows a station playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and turns their local broadcasts into
 * play/pause buttons, a title line and an elapsed-time display. The playlist is built directly
 * from resource arrays, unless Playlist.isExpandable reports otherwise. In that case
 * Radio251733_PlaylistManager is driven with LOAD, EXPAND and SAVE intents, and its answers arrive
 * as broadcasts that swap in its shared playlist. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so the service fields are only usable between those
 * two calls. Track info and ringtone actions are multi-step: a progress dialog starts a background
 * fetch whose callback opens the info dialog, and permission prompts keep the requested action and
 * row in fields until they are answered.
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

/**
 * The activity is its own button click listener and its own row click and context-menu listener
 * for PlaylistAdapter. refreshList passes this instance in all three roles when it creates the
 * adapter.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "rawtypes", "unchecked"})
public class Radio251733 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio251733_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Radio";
}

// Lowercases the activity type and appends a suffix, so "Radio" becomes "radio" and then
// "radio_event".
private static String getEventName() {
	String activityType = "Radio".toLowerCase();
	String eventName = activityType + "_event";
	return eventName;
}

// Holds the URI that isNewHtml compares against. A live stream whose URI equals it gets no
// stream-info download, and only its title is shown. The value survives recreation through the
// "LastBad7Html" bundle key.
volatile String lastBadHtml;
// When true, refreshList and the audio service connection start playback at track 0 and then reset
// it to false. onCreate sets it to false on every creation.
private boolean resumeFromStart;
// True from onRetainCustomNonConfigurationInstance until the next onPause, so code running in that
// window can tell that a configuration change is under way.
private boolean retainingInstance;
// The last text handed to setTrackTitle. It is saved across recreation and reapplied in onCreate.
// The stop and now-playing handlers compare it with the no_track string to decide whether to blank
// the title.
private String statusText;

// Playlist-related objects
private Playlist playlist;
// True when the playlist is owned by Radio251733_PlaylistManager rather than built from resources.
// It decides whether onStop saves the playlist file and whether onRestart reloads or re-expands
// it.
private boolean playlistExpandable;

// -1 means unset, and onCreate replaces it with StationNames.getDefaultIndex. The station name it
// selects is the fallback share text when no track text is available.
int stationId = -1;
// The pending ringtone action: 1 is ringtone, 2 is notification sound, 3 is alarm sound, and -1 is
// none. The same number serves as the runtime permission request code, so
// onRequestPermissionsResult can map the answer back to a ringtone type.
private int permissionRequestCode = -1;
// The playlist row that the pending ringtone action applies to, or -1. It is always set and
// cleared together with permissionRequestCode.
private int pendingPosition = -1;
// Refreshed from PodcastPreferences in every onStart. The intents sent to the audio service in
// this activity pass a fixed player type of 3 instead.
private PlayerType playerType = PlayerType.STREAM;

// Static, so all instances of this activity share one checker. isParentReachable asks it about the
// "material" parent.
private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();

private static boolean firstRunPending = true;

// Created on first use by showToast and then reused, so a quick series of shuffle or repeat
// messages replaces the text of one toast instead of queuing several.
private Toast toast = null;

@Override
protected boolean isParentReachable() {
	return ThemeChecker.isReachable(this, "material");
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
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

// Both colours are overwritten by applyThemeColor, which onCreate calls; the start value matters
// only if the toolbar theme cannot be resolved.
private int themeColor = 0xDFFFFFFF;
private int accentColor = 0xDFFFFFFF;
private int controlsBackgroundColor;
// serviceConnected and serviceBinding together keep bindService and unbindService paired. onStart
// binds only when both are false, and onStop unbinds when either is true.
private boolean serviceConnected = false;
private boolean serviceBinding = false;
// These flags gate both the context-menu entries and their handlers. With ringtone, notification
// and alarm false and share true, only the track-info and share entries are offered.
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
private boolean shareActionEnabled = true;

// Saves everything that onCreate reads back under the same keys. The track-info fields let the
// info dialog be rebuilt without fetching again, and the flags keep the refresh spinner and
// playlist mode across rotation.
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	// The key spelling must match the getString call in onCreate exactly, or the value is lost on
	// recreation.
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			// The scroll offset is read from the live ScrollView just before saving, so the dialog
			// can reopen at the same place. When the dialog is not showing, no offset is written
			// and onCreate falls back to 0.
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

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onResume() {
	super.onResume();
}

// The list position and current track are written to preferences on every pause, so
// restoreListPosition can scroll back after the activity is stopped or recreated.
@Override
public void onPause() {
	super.onPause();
	saveListPosition();
	retainingInstance = false;
}

// Called by the framework only for configuration changes. The flag it sets is cleared again in
// onPause.
@Override
public Object onRetainCustomNonConfigurationInstance() {
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

@Override
protected void onUserLeaveHint() {
}

// Started when the cache service connects and cancelled in onStop, so at most one reconciliation
// runs per start.
private CacheSyncTask cacheSyncTask;

private View trackInfoView;

// Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 whenever new info is
// applied, so a fresh dialog opens at the top.
int trackInfoScrollY;

String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

// True while the info dialog is open. showTrackInfo sets it, and both the OK button and cancelling
// clear it. onPrepareDialog fills the dialog only while it is set.
boolean showingTrackInfo;

// The background task fetching info for trackInfoItem. Cancelling the progress dialog, or
// destroying the activity, cancels it.
TrackInfoTask trackInfoTask;
// Non-null while a fetch is requested or running. It is parcelled into the saved state, and
// onCreate treats a restored value as restoring track info.
AudioItem trackInfoItem;

// Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on them.
private static final int TRACK_INFO_DIALOG = 2;
private static final int PROGRESS_DIALOG = 3;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must be set before onStart, which registers all three receivers through it.
	broadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio251733_activity_title);

	// The shared layout has a ViewStub for the music controls, which is replaced here by the radio
	// controls. NO_ID keeps the inflated layout's own id, so onToolbarSwatchReady can still find
	// the root by R.id.music_controls.
	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	if (viewStub != null) {
		viewStub.setLayoutResource(R.layout.radio_controls);
		viewStub.setInflatedId(View.NO_ID);

		View controlsView = viewStub.inflate();

		if (controlsView == null) viewStub.setVisibility(View.GONE);
	}

	// The button fields are still null on a fresh creation, so each button is looked up once here
	// and wired to onClick.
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

	// recyclerView is used without null checks in several places later, so the layout must contain
	// R.id.recycler.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	/// Set station ID
	if (stationId == -1) {
		// Leaves a station id that is already set untouched and fills in only the -1 default.
		stationId = StationNames.getDefaultIndex(this);
	}

	boolean restoringTrackInfo;
	if (savedInstanceState != null) {
		//region Restore transient state
		restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = restoringTrackInfo;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		// A fetch that was still pending when the state was saved counts as restoring track info
		// too. That makes the playlist load below use a maximum age of 0.
		if (trackInfoItem != null) restoringTrackInfo = true;
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		// Puts the saved status text back into the title view straight away, before any service
		// broadcast arrives.
		if (statusText != null) setTrackTitle(statusText);
		progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		//endregion
	} else {
		restoringTrackInfo = false;
	}

	/// Check for intent
	Intent intent = getIntent();
	// The intent is read only on a fresh start, so rotating the screen does not replay the
	// autoplay request.
	if (intent != null && savedInstanceState == null) {
		// -1 when the extra is absent. refreshList or the service connection plays this index once
		// and then resets it to -1.
		autoPlayTrack = intent.getIntExtra(mAutoPlayTrack, -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	resumeFromStart = false;

	// Create or load playlist, unless the playlist manager is already busy with it.
	if (!Radio251733_PlaylistManager.isLoadingOrExpanding(this)) {
		// Decided from the track types and files arrays. True routes the playlist through the
		// manager's load, then expand-on-failure, sequence.
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio251733_track_types, R.array.Radio251733_track_files);
		if (playlistExpandable) {
			refreshNeeded = true;
			// 24 × 60 × 60 × 1000 = 86400000 ms is passed as MAX_AGE_MILLISECS. While track info
			// is showing or being restored, 0 is passed instead.
			long playlistAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;	// 24 hours or immediately
			loadPlaylist(playlistAge);
		} else {
			// No expandable playlist. Use the one from resources.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// A static playlist built from the four resource arrays. It takes the saved or
			// inherited shuffle mode, always starts with repeat off, and records this class as its
			// owner.
			builder.name = "Radio251733/radio_playlist_32";
			Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio251733_track_files, R.array.Radio251733_track_titles, R.array.Radio251733_track_descriptions, R.array.Radio251733_track_types);
			tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			tracksBuilder.shuffleMode = getShuffleMode();
			tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
			tracksBuilder.ownerClassName = getClass().getName();
			playlist = tracksBuilder.build();
			// Attaches the adapter to the new list. Autoplay still waits until the audio service
			// is connected.
			refreshList();
		}
	} else {
		// The manager is already loading or expanding, for example after a rotation mid-load. The
		// result will arrive later through PlaylistManagerReceiver. On a fresh start the flags are
		// computed here because no saved state supplies them.
		if (savedInstanceState == null) {
			refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251733_track_types, R.array.Radio251733_track_files);
		}
		// The menu usually does not exist yet, so showRefreshAction only records
		// progressActionPending, which onCreateOptionsMenu applies later.
		if (Radio251733_PlaylistManager.isExpanding(this)) {
			showRefreshAction();
		}
	}

	// Makes the hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);

	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		displayRotation = display.getRotation();
	}

	// -1 asks applyThemeColor to take its colour from the toolbar theme instead of a swatch.
	applyThemeColor(-1);
}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
	case TRACK_INFO_DIALOG:
		// The inflated view is kept in a field so that onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		break;
	// An indeterminate spinner shown while track info is fetched. The fetch itself is started in
	// onPrepareDialog, not here.
	case PROGRESS_DIALOG: {
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					// removeDialog discards the managed dialog, so the next
					// showDialog(PROGRESS_DIALOG) builds a new one and prepares it again.
					removeDialog(PROGRESS_DIALOG);
				}
			}
		});
		break;
	}
	default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
}

// The framework calls this on every showDialog, even for a dialog it has cached. For
// PROGRESS_DIALOG this is where the fetch for trackInfoItem starts.
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if (id == TRACK_INFO_DIALOG) {
		// Empty sections are hidden, so a live stream without stream info shows only its title and
		// description.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));
			}
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
				// Restore the previous scroll position of the track info.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so that the scroll runs after the ScrollView has laid out its
					// content; scrolling earlier would stay at the top.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
	} else if (id == PROGRESS_DIALOG) {
		// Three paths: live streams get a StreamInfoTask, assets get an AssetInfoTask over an
		// opened file descriptor, and any other item gets a RemoteTrackInfoTask. Each task reports
		// back through a callback that ends in showTrackInfo.
		final AudioItem item = trackInfoItem;
		if (item != null) {
			if (item.type.isLiveStream()) {
				// A URI equal to lastBadHtml is not downloaded again; the dialog opens at once
				// with StreamInfo.empty(), which shows only the title.
				if (isNewHtml(item.uri)) {
					trackInfoItem = item;
					StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio251733DownloadListener(this, item));
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{item.uri});
					return;
				}
				showTrackInfo(item, StreamInfo.empty());
				return;
			}
			trackInfoItem = item;
			TrackInfoCallback listener = new Radio251733TrackInfoCallback(this, item);
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String uri = item.uri;
					String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
					// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or
					// empty folder leaves the URI as the asset path.
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Radio251733ShowTrackInfoTask(this, item));
					}
					return;
				}
			}
			RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(listener);
			trackInfoTask = fileInfoTask;
			fileInfoTask.execute(new String[]{item.uri});
			return;
		}
		// Reached only when no item was set, for example when the progress dialog is re-prepared
		// after its fetch state was cleared.
		if (handler != null) {
			handler.post(new Radio251733ErrorToast(this));
		}
	}
}

/** Shows a track info section with its heading and line if the value is not empty, or hides it.
 * Returns whether the value was put into the text view. */
private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
	// Requires trackInfoView to be inflated; the only caller checks that first. An empty string is
	// treated the same as null and hides all three views.
	View headingView = trackInfoView.findViewById(headingId);
	View lineView = trackInfoView.findViewById(lineId);
	TextView textView = (TextView)trackInfoView.findViewById(textId);
	boolean hasValue = value != null && value.length() > 0;
	int visibility = hasValue ? View.VISIBLE : View.GONE;
	if (headingView != null) {
		headingView.setVisibility(visibility);
	}
	if (lineView != null) {
		lineView.setVisibility(visibility);
	}
	if (textView != null) {
		if (hasValue) {
			textView.setText(value);
		}
		textView.setVisibility(visibility);
	}
	// Returns false when the text view is missing even though a value exists, so the caller's
	// scroll restore runs only when the description really appears.
	return hasValue && textView != null;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	// The share entry is either pinned as a toolbar action with the share icon or removed
	// entirely.
	if (shareActionEnabled) {
		MenuItem share = menu.findItem(R.id.share);
		if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	// The refresh item is kept only for expandable playlists. Its reference lets showRefreshAction
	// and hideRefreshAction expand and collapse its action view as a spinner.
	if (refreshNeeded) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Applies a spinner that was requested before the menu existed, for example from onCreate
		// while the manager was expanding.
		if (progressActionPending) {
			showRefreshAction();
		}
	} else {
		// Set refreshMenuItem=null so hideRefreshAction() doesn't do anything.
		refreshMenuItem = null;
		// Removed from the menu after its reference was cleared, so the hide and show calls become
		// no-ops.
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(menuInflater, menu, true);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	// Loads the content ad again into the same layout that onCreate filled.
	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	Playlist.ShuffleMode mode;
	Playlist.RepeatMode repeatMode;
	// Stays false for the shuffle entries, so the superclass also receives those items after the
	// mode has been stored.
	boolean handled = false;

	switch (item.getItemId()) {
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	case R.id.refresh:
		saveListPosition();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Refresh", "Radio251733");
		handled = true;
		break;
	// Share text priority: the service's now-playing text (unless it is the no_track string) plus
	// the URI of a remote current item; otherwise the local playlist's current item through
	// buildTitleText; otherwise the station name.
	case R.id.share: {
			String shareText = "";
			// Uses the service only when it has a current track, even if that track belongs to
			// another playlist.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// The local current item is used only while the service has no current track.
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = buildTitleText(currentItem);
			}

			// For example, with no track information at all, the text becomes the listening_to
			// string filled with the station name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
		}
		break;
	// The stop request goes as an intent to the service's own class, like the control buttons,
	// rather than through a direct method call.
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		handled = true;
		break;
	// Both shuffle entries store the new mode but do not mark the item as handled.
	case R.id.shuffle_mode_off:
		mode = Playlist.ShuffleMode.SEQUENTIAL;
		setShuffleMode(mode, null);
		break;
	case R.id.shuffle_mode_on:
		mode = Playlist.ShuffleMode.SHUFFLE;
		setShuffleMode(mode, null);
		break;
	case R.id.repeat_mode_off:
		if (playlist != null) {
			repeatMode = Playlist.RepeatMode.OFF;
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
	case R.id.repeat_mode_single:
		if (playlist != null) {
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		break;
	}
	return handled || super.onOptionsItemSelected(item);
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	// A background of -1 means no swatch colour, and the controls keep their current background.
	// The foreground is still applied, and -1 there falls back to the toolbar theme.
	if (backgroundColor != -1) {
		controlsBackgroundColor = backgroundColor;
		LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
		if (controlsLayout != null) {
			controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
	}
	applyThemeColor(foregroundColor);
}

private void applyThemeColor(int color) {
	// When the toolbar theme attribute resolves to 0, themeColor keeps its previous value and only
	// the accent is recomputed from it.
	if (color == -1) {
		// Use the toolbar theme for the color scheme.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			themeColor = color;
		}
	} else {
		themeColor = color;
	}
	// accentColor starts equal to themeColor and is replaced by ThemeUtils.getAccentColor only
	// when a toolbar theme exists.
	accentColor = themeColor;
	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
	}

	ImageView imageView = (ImageView)findViewById(R.id.play);
	if (imageView != null) {
		// SRC_IN keeps each icon's shape and alpha but replaces its colour, so the play, pause and
		// stop icons all take themeColor.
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

private boolean isNewHtml(String s) {
	boolean isNew;
	// A null URI is never new. Any other URI is new unless it equals lastBadHtml; for example "a"
	// against lastBadHtml "b" gives true.
	isNew = s != null && !s.equals(lastBadHtml);
	return isNew;
}

private static final String mAutoPlayTrack = "AutoPlayTrack";

/** Receives broadcasts from AudioService. */
private Radio251733.AudioServiceReceiver audioServiceReceiver;
/** Receives broadcasts from SetRingtoneService. */
private Radio251733.SetRingtoneReceiver setRingtoneReceiver;
/** Receives broadcasts from PlaylistManager. */
private Radio251733.PlaylistManagerReceiver playlistManagerReceiver;

private LocalBroadcastManager broadcastManager;
private int autoPlayTrack = -1;

private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
	// One listener serves both buttons and tells them apart by the which argument. Back or
	// touching outside goes to cancelListener instead.
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
}

void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
	// The fetch state is cleared right away, so a cancel arriving later finds no task. The dialog
	// work is posted to the handler because task callbacks need not arrive on the UI thread.
	trackInfoTask = null;
	trackInfoItem = null;

	if (handler != null) {
		// Order matters: the spinner is removed, the fields are filled, the scroll is reset, and
		// showingTrackInfo is set before showDialog. onPrepareDialog fills the dialog only while
		// that flag is true.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG);
				applyTrackInfo(Radio251733.this, item, streamInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isNewHtml(item.uri);
			}
		});
	}
}

// The steps of showing track info that Radio251733DownloadListener, Radio251733TrackInfoCallback and Radio251733ShowTrackInfoTask call.
void onStreamInfoDownloaded(AudioItem item, StreamInfo streamInfo) {
	showTrackInfo(item, streamInfo);
}

// Clears only the running-task reference; the item, the dialogs and the flags are left untouched.
void dismissActivePlayerControlsDialog() {
	trackInfoTask = null;
}

// Clears only trackInfoItem, which controls whether a saved state records a pending fetch.
void resetTrackInfoButtonLabel() {
	trackInfoItem = null;
}

// Resets only the saved scroll offset of the info dialog, so it next opens at the top.
void updateTrackInfo() {
	trackInfoScrollY = 0;
}

static void applyTrackInfo(Radio251733 activity, AudioItem item, StreamInfo streamInfo) {
	// The empty marker is recognised by reference, and any other StreamInfo counts as real stream
	// data.
	if (streamInfo != null && streamInfo != StreamInfo.empty()) {
		// Populate the fields with stream info.
		String separator = System.getProperty("line.separator");
		// With stream data, the title gets a blank line and then the song. For example, "Jazz" and
		// song "Tune" give "Jazz", two line separators, then "Tune".
		if (streamInfo.getSongTitle().length() > 0) {
			activity.trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
		} else {
			activity.trackInfoTitle = item.title;
		}
		// Five lines, one each for: online or offline (status 0 means offline), current and unique
		// listeners, peak listeners, maximum listeners, and bitrate.
		activity.trackInfoShoutcast = activity.getString((streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator + activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator + activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator + activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator + activity.getString(R.string.metadata_bitrate, streamInfo.bitrate);
	} else {
		// No stream info. Just shows the title.
		activity.trackInfoTitle = item.title;
		activity.trackInfoShoutcast = "";
	}
	// Artist, album and year are always blanked, so onPrepareDialog hides those sections for every
	// item shown here.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoDescription = item.description;
}

private boolean canWriteSettings() {
	boolean granted;
	// Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is made.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		granted = true;
	} else {
		granted = Settings.System.canWrite(this);
	}
	return granted;
}

/** Checks whether external storage permission is granted,
 * or if not whether we can ask or must tell instead.
 */
private void ensureStoragePermission(int actionId, int position) {
	// Stored before anything else, because the rationale dialog and onRequestPermissionsResult
	// read the action and row back from these fields.
	permissionRequestCode = actionId;
	pendingPosition = position;
	int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	// Already granted: the action runs now and the pending state is cleared, so no permission
	// result is expected.
	if (result == PackageManager.PERMISSION_GRANTED) {
		switch (actionId) {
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
		// Runs for every action id, including ones outside 1 to 3 that did nothing.
		permissionRequestCode = -1;
		pendingPosition = -1;
	} else {
		// Tell the user if they previously denied permission
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Uses the stored action id as the request code, which
						// onRequestPermissionsResult switches on.
						ActivityCompat.requestPermissions(Radio251733.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingPosition = -1;
				}
			};
			// Declining or cancelling the explanation clears the pending action without asking the
			// system.
			showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
		} else {
			// No explanation needed, simply request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
		}
	}
}

/** Asks the user to grant WRITE_SETTINGS access. */
private void requestSettingsPermission(int actionId, int position) {
	// The pending action is kept while the user visits the system settings screen, because
	// onActivityResult continues from it.
	permissionRequestCode = actionId;
	pendingPosition = position;

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Opens the system page where the user can allow this package to modify settings.
				// The result comes back under REQUEST_CODE_ASK_PERMISSIONS.
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
				startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	};
	showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only the settings screen's result is handled here. Whatever the result code, the permission
	// is checked again directly.
	if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
		if (canWriteSettings()) {
			// Settings access alone is not enough: the storage permission step follows with the
			// same action and row.
			if (permissionRequestCode != -1 && pendingPosition != -1) {
				ensureStoragePermission(permissionRequestCode, pendingPosition);
			}
		} else {
			// Access is still missing, so the pending action is dropped silently.
			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// Request codes 1, 2 and 3 are the action ids from ensureStoragePermission and map to
	// ringtone, notification and alarm.
	switch (requestCode) {
	case 1:
		// An empty result array, which an interrupted request can return, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case 2:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case 3:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	// The pending state is cleared whatever the answer, so a later result cannot act on a stale
	// row.
	permissionRequestCode = -1;
	pendingPosition = -1;
}

private void setAsRingtone(int position, int type) {
	// Checks run in this order: external storage mounted, playlist present, valid index, not a
	// live stream, and for ringtones a device with a phone.
	if (!isStorageMounted()) {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
		return;
	}

	if (playlist != null) {
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item != null) {
			// A live stream has no file to copy, so it cannot become a ringtone, notification or
			// alarm sound.
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			} else {
				// Only the ringtone type is refused on devices without telephony; notification and
				// alarm sounds are still allowed.
				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService does the work with the item, its folder and the type. Its
					// outcome arrives as a broadcast that SetRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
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
}

private String ringtoneTypeName(int type) {
	int id;
	switch (type) {
	case RingtoneManager.TYPE_RINGTONE:
		id = R.string.ringtone;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		id = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_ALARM:
		id = R.string.alarm_sound;
		break;
	default:
		// Every caller in this class passes one of the three RingtoneManager types above.
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}
	return getString(id);
}

private boolean hasCellularPhone() {
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on many
	// Wi-Fi-only tablets, returns false.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isStorageMounted() {
	// A read-only mount also counts as not mounted, because only MEDIA_MOUNTED passes.
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	// onCreateContextMenu stores the row position as the item id and the action as the group id,
	// so both are read back here.
	int index = item.getItemId();
	if (index == -1) {
		return super.onContextItemSelected(item);
	}

	// Group numbers: 6 info, 1 to 3 ringtone types, 4 share, 11 download and play, 12 queue a
	// download, 13 cancel a download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19
	// delete the cached file.
	int groupId = item.getGroupId();
	switch (groupId) {
	// Showing the progress dialog triggers onPrepareDialog, which starts the fetch for the item
	// set here.
	case 6:
		if (playlist != null) {
			AudioItem infoItem = playlist.getItem(index);
			if (infoItem != null) {
				trackInfoItem = infoItem;
				showDialog(PROGRESS_DIALOG);
			}
		}
		break;
	case 1:
		// Each ringtone type first needs WRITE_SETTINGS and then storage access. The action id
		// passed equals the group number, so 1 is ringtone.
		if (ringtoneEnabled) {
			if (canWriteSettings()) {
				ensureStoragePermission(1, index);
			} else {
				requestSettingsPermission(1, index);
			}
		}
		break;
	case 2:
		if (notificationEnabled) {
			if (canWriteSettings()) {
				ensureStoragePermission(2, index);
			} else {
				requestSettingsPermission(2, index);
			}
		}
		break;
	case 3:
		if (alarmEnabled) {
			if (canWriteSettings()) {
				ensureStoragePermission(3, index);
			} else {
				requestSettingsPermission(3, index);
			}
		}
		break;
	case 4:
		// Shares one row rather than the current track, using the same station-name fallback as
		// the toolbar share.
		if (shareEnabled) {
			Intent intent = null;
			if (playlist != null) {
				AudioItem shareItem = playlist.getItem(index);
				if (shareItem != null) {
					String shareText = buildTitleText(shareItem);

					// buildTitleText returns an empty string for an item with neither a title nor
					// a URI.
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
	// Live streams and items that are not downloadable are skipped without any message.
	case 11:
		// Download the item and play it when ready.
		if (playlist != null) {
			AudioItem playItem = playlist.getItem(index);
			if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
				// Fresh request codes keep this PendingIntent, and the playlist-load one below,
				// from matching earlier PendingIntents with equal intents.
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = playItem.title;
				Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
					Radio251733_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
				}
				// The play intent carries a PendingIntent that reloads this playlist's JSON file
				// through the manager, together with the manager's action prefix.
				Intent loadIntent = Radio251733_PlaylistManager.createLoadIntent(this, "Radio251733_playlist.json");
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				// The cache service fires this intent when the download completes, which sends
				// PLAY for this index to AudioService.
				PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoplayIntent != null) {
					// A bound cache service is called directly; otherwise the same request is sent
					// as a DOWNLOAD intent using the application context.
					if (audioCacheService != null) {
						audioCacheService.download(playItem.uri, false, true, autoplayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", playItem.uri);
						intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio251733");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
	case 12:
		// Queues the download with autoplay off, using the same rules for live streams and
		// downloadable items as group 11.
		if (playlist != null) {
			AudioItem downItem = playlist.getItem(index);
			if (downItem != null && downItem.isDownloadable() && !downItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.queueDownload(downItem.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", downItem.uri);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
		}
		break;
	case 13:
		// Cancelling needs a bound cache service; without one the action does nothing.
		if (playlist != null && audioCacheService != null) {
			AudioItem cacheItem = playlist.getItem(index);
			if (cacheItem != null) {
				audioCacheService.cancelDownload(cacheItem.uri);
			}
		}
		break;
	// Both group ids play the tapped row, just as a plain row click does.
	case 14:
	case 15:
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio251733");
		break;
	case 16:
		// Pause
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			// Pause, and stop below, act only when the service holds this playlist and the row is
			// its current track, so other playlists are not interrupted.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent pauseContextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseContextIntent);
		}
		break;
	case 17:
		// Stop
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent stopContextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopContextIntent);
		}
		break;
	// Resets the saved playback progress of a row to 0. If the row is the service's current track
	// on this list, playback is stopped first.
	case 18:
		if (audioService != null && playlist != null) {
			int count = 0;
			// A current row is stopped even without a cache service, but its progress is reset
			// only when the cache service is bound.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.stopPlayback();
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
				}
				count++;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUri(index), 0);
				count++;
			}
			// The list is redrawn only when something changed, so the rows show the new progress.
			if (count > 0) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		break;
	// Deletes the row's cached file through the bound service, or through a DELETE intent when it
	// is not bound.
	case 19:
		if (playlist != null) {
			AudioItem deleteItem = playlist.getItem(index);
			if (deleteItem != null) {
				if (audioCacheService != null) {
					audioCacheService.delete(deleteItem.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", deleteItem.uri);
					startService(intent);
				}
			}
		}
		break;
	default:
		return super.onContextItemSelected(item);
	}
	// Every recognised group reports the event as consumed, even when a check above skipped the
	// action.
	return true;
}

@Override
public final void onItemClick(int position) {
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (position < 0) {
		return;
	}
	playTrackAt(position);
	getEventName();
	getActivityTitleForAnalytics();
	Analytics.logEvent("Radio", "Play", "Radio251733");
}

@Override
public final void onCreateContextMenu(ContextMenu menu, int position) {
	// Rows with an invalid index get an empty menu. A null item gets a generic header and no info
	// entry.
	if (playlist != null) {
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id names the action and the item id carries the row, as
				// onContextItemSelected expects.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry is offered only on devices with telephony, which matches the
				// check in setAsRingtone.
				if (hasCellularPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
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
}

private void loadPlaylist(long playlistAge) {
	// Asks the manager to load the saved JSON playlist, provided it is no older than playlistAge.
	// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.action.LOAD", null, this, Radio251733_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251733_playlist.json");
	// For example, 86400000 accepts a file saved up to 24 hours earlier.
	intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
	startService(intent);
}

private void expandPlaylist() {
	// Uses the application context for the intent. The broadcast that answers it is handled by
	// PlaylistManagerReceiver.
	Intent intentManager = new Intent("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251733_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.name = "Radio251733/radio_playlist_32";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.ownerClassName = getClass().getName();
	// The manager starts from the shared playlist set here: built with name, modes and owner but
	// no addTracks call. It fills that playlist from the resource arrays passed below.
	Radio251733_PlaylistManager.setSharedPlaylist(builder.build());
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251733_track_files);
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251733_track_titles);
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251733_track_descriptions);
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251733_track_types);
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251733_playlist.json");
	// After expanding, the manager also writes the JSON file, which the next loadPlaylist can use.
	intentManager.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intentManager);
	// The spinner stays up until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, hides
	// it.
	showRefreshAction();
}

private SharedPreferences getPrefs() {
	// A named preferences file holding the shuffle and repeat modes. It is separate from
	// getPreferences, which keeps the list position.
	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	return prefs;
}

private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = null;
	// Order of precedence: the saved mode, the local playlist's mode, the service's mode, then
	// SEQUENTIAL.
	String modeName = getPrefs().getString("PLAYLIST_MODE", null);
	if (modeName != null) {
		// valueOf throws if the stored name is not a ShuffleMode constant.
		shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
	}
	// This fallback runs only when nothing was saved, because valueOf never returns null.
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

private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMessage) {
	if (playlist != null) {
		// The mode is written to the local list, the service's list and the preferences, so all
		// three agree even when they are different objects.
		playlist.shuffleMode = shuffleMode;
	}

	Playlist listFromService = null;
	if (audioService != null) {
		// The service's list is updated even when it belongs to another playlist.
		listFromService = audioService.getPlaylist();
	}
	if (listFromService != null) {
		listFromService.shuffleMode = shuffleMode;
	}

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			// commit writes synchronously, so the mode is on disk before the toast shows.
			editor.commit();
		}
	}

	if (alertMessage != null && alertMessage.length() > 0) {
		showToast(alertMessage);
	}
}

private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
	// The repeat mode goes through the service's setter, and then to the local list and the
	// preferences under REPEAT_MODE.
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	if (alertMessage != null && alertMessage.length() > 0) {
		showToast(alertMessage);
	}
}

private void showRefreshAction() {
	// Without a menu item the spinner cannot be shown yet. The pending flag makes
	// onCreateOptionsMenu show it once the menu exists.
	boolean start = true;
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		start = false;
	}
	// False once the spinner is really showing, so a recreated menu does not expand it a second
	// time.
	progressActionPending = start;
}

private void hideRefreshAction() {
	// Clearing the pending flag as well stops a later onCreateOptionsMenu from showing a spinner
	// that is no longer wanted.
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	progressActionPending = false;
}

// Saved as "StartProgressWhenActionReady"; true means the spinner was requested before the refresh
// menu item existed.
private boolean progressActionPending;
private boolean refreshNeeded;
private MenuItem refreshMenuItem;

private boolean isPlayingCurrentPlaylist() {
	// True when the service holds this activity's playlist, whether or not it is currently
	// playing.
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

private void showToast(String title) {
	if (title != null && title.length() > 0) {
		// Created once with empty text, and then only its text changes on later calls.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(title);
			toast.show();
		}
	}
}

private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;

private TextView currentTimeView;

private void updatePlayPauseButtons(boolean updatePlayPause) {
	boolean playing;
	// Play and pause swap visibility: a playing state shows pause and hides play. For example,
	// updatePlayPause false always shows play, even on this activity's playlist.
	if (updatePlayPause && isPlayingCurrentPlaylist()) {
		playing = true;
	} else {
		playing = false;
	}

	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		if (playing) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (playing) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}

private void setTrackTitle(String title) {
	// Stored even when the title view is missing, so the saved state and the stop logic still see
	// the latest text.
	statusText = title;

	if (trackTitleView == null) {
		trackTitleView = (TextView)findViewById(R.id.track_title);
	}

	if (trackTitleView != null) {
		trackTitleView.setText(title);
	}
}

private TextView trackTitleView;
private SeekBar seekBar;
private boolean blinkVisible = false;
private final Handler handler = new Handler();
private int displayRotation = -1;

/** Toggles the visibility of the current time, so that it blinks while paused. */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		// Each tick flips the current time's visibility, and the flag toggles only when the view
		// exists.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
});

private void startBlinking() {
	if (blinkTimer != null) {
		blinkTimer.start();
	}
}

/** Stops the blinking and leaves the current time visible. */
private void stopBlinking() {
	// Nothing happens if the time view was never looked up, so the timer may keep running until
	// the view exists.
	if (blinkTimer != null && currentTimeView != null) {
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

private void resetProgress() {
	if (seekBar == null) {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
		seekBar.setProgress(0);
	}
	setCurrentTimeText("0:00");
}

/** Checks whether a cached file exists locally. */
private boolean hasCachedFile(String fileName) {
	// Needs a bound cache service, and an empty or null name is never cached. Existence is checked
	// on the path the service maps the name to.
	return audioCacheService != null && fileName != null && fileName.length() > 0
		&& new File(audioCacheService.getCachePath(fileName)).exists();
}

private static boolean hasVideo() {
	return false;
}

private static boolean hasTimeDisplay() {
	return true;
}

private static boolean hasNowPlayingText() {
	return true;
}

// Its false result is what the service connection passes to audioService.setAutoPlay.
private static boolean isCacheEnabled() {
	return false;
}

private Playlist.RepeatMode getDefaultRepeatMode() {
	// OFF when nothing is saved. valueOf throws if the saved name is not a RepeatMode constant.
	return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
}

@Override
protected void onRestart() {
	super.onRestart();
	// Only manager-owned playlists are refreshed when the activity comes back into view.
	if (playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus status = Radio251733_PlaylistManager.readStatus(this);
		// An EXPANDED status expands again from resources, SAVED loads the file with a 24-hour
		// limit, and any other status does nothing.
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			long playlistAge = 86400000L;	//24 hours
			loadPlaylist(playlistAge);
		}
	}
}

@Override
public void onStart() {
	super.onStart();

	//get preference of what player to use
	playerType = PodcastPreferences.getPlayerType(this);

	//bind to audio service
	if (!serviceConnected && !serviceBinding) {
		// Set before bindService, so that onStop unbinds even if the connection has not been made
		// yet.
		serviceBinding = true;
		Intent intent;
		intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
		// cacheBound holds bindService's result. A failed bind leaves it false, and the next
		// onStart tries again.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
	}
	if (seekBar == null) {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	}

	//create receiver for audio service broadcasts
	if (audioServiceReceiver == null) {
		// Each receiver is created only when its field is null, so a second onStart without an
		// onStop cannot register it twice.
		IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
		{
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
	}

	//create receiver for service that sets ringtone
	if (setRingtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
		{
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
	}

	//create receiver for playlist manager
	if (playlistManagerReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_LOADED");
		{
			filter.addAction("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	//update display
	updateNowPlaying();
}

@Override
public void onStop() {
	super.onStop();

	// The playlist is written on every stop unless the manager is already saving or expanding,
	// which would overwrite the file anyway.
	if (playlistExpandable) {
		if (!Radio251733_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
	}

	// Cancelled before the cache service is unbound, because the task calls that service.
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	// audioCacheService is nulled so that later calls take their intent-based paths instead of
	// using a stale reference.
	if (cacheBound) {
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;
	}

	//unbind audio service
	if (serviceConnected || serviceBinding) {
		// Unbinds only when a bind was requested, because unbindService on a connection that
		// isn't bound throws IllegalArgumentException.
		unbindService(audioServiceConnection);
		// Both flags are reset, so the next onStart binds again.
		serviceConnected = false;
		serviceBinding = false;
	}

	//stop receiver for audio service broadcasts
	if (audioServiceReceiver != null) {
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

	//stop receiver for service that sets ringtone
	if (setRingtoneReceiver != null) {
		broadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}

	//stop receiver for playlist manager
	if (playlistManagerReceiver != null) {
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	stopBlinking();
	if (currentTimeView != null) {
		// Stops the one-second progress updates posted on the time view.
		currentTimeView.removeCallbacks(progressRunnable);
	}

	// The views are looked up again lazily. updateNowPlaying rewrites the title only while
	// trackTitleView is null.
	trackTitleView = null;
	seekBar = null;

	// Collapses the spinner and clears any pending request, because the receiver that would hide
	// it is unregistered above.
	hideRefreshAction();
}

private void savePlaylistFile() {
	// The manager takes the playlist to save from its shared slot rather than from the intent.
	Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.action.SAVE", null, this, Radio251733_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251733_playlist.json");
	// Must be set before startService, or the manager could save whatever playlist was in the slot
	// before.
	Radio251733_PlaylistManager.setSharedPlaylist(playlist);
	startService(intent);
}

@Override
public void onDestroy() {
	// Stops a fetch whose callback would otherwise post dialog work to an activity being
	// destroyed.
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	trackInfoItem = null;

	audioService = null;

	super.onDestroy();
}

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

protected void refreshList() {
	if (recyclerView == null) return;
	// The adapter is created once; later calls only swap its playlist, which keeps the
	// RecyclerView's state.
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251733));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	// The list scrolls back to the saved row before any autoplay decision is made.
	restoreListPosition();
	if (playlist == null) return;
	if (audioService == null) return;

	// autoPlayTrack comes from the launching intent and takes precedence over resumeFromStart.
	if (autoPlayTrack >= 0) {
		// Compare the current list to this one, or the one on the service if any.
		boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
		// The && binds tighter than ||: play when the service is stopped, or when it is paused on
		// another list. For example, paused on this same list does not restart.
		if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentList) {
			playTrackAt(autoPlayTrack);
		}
		// Don't autoplay again until we get a new intent
		autoPlayTrack = -1;
	} else {
		// Without an autoplay request, playback starts at track 0 only when resumeFromStart is
		// set.
		if (!resumeFromStart) return;
		// Compare the current list to this one, or the one on the service if any.
		boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentList) {
			playTrackAt(0);
		}
	}
	// Reached only on the paths above that did not return early, so a missing service leaves the
	// flag in place for onServiceConnected.
	resumeFromStart = false;
}

private void saveListPosition() {
	if (layoutManager == null) return;
	// Save the list position
	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	// NO_POSITION comes back when no row is fully visible, for example
	// with an empty list or a row taller than the screen. Position 0 is stored instead.
	if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
	// getPreferences uses a file private to this activity, unlike getPrefs.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putInt("listIndex", listIndex);
			if (playlist != null) {
				// The playback state and current index are stored alongside the scroll row.
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}
}

private void restoreListPosition() {
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		// Defaults to row 0 when nothing has been saved.
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}
}

@Override
public void onClick(View v) {
	if (v == null) return;

	switch (v.getId()) {
	case R.id.play:
		// The service is given this playlist before play, so the TRACK_INDEX refers to this list.
		// Without a playlist, index 0 is sent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// For example, a playlist whose current index is 4 sends 4, and the service resumes
			// from that row.
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio251733");
		}
		break;
	case R.id.pause:
		if (audioService != null) {
			Intent intent;
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent intent;
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		break;
	case R.id.prev:
		// While the service is on this list it moves the track itself; otherwise only the local
		// index moves and the rows are redrawn.
		if (isPlayingCurrentPlaylist()) {
			Intent intent;
			intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(intent);
		} else {
			// Moving the local list does not start playback.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		break;
	case R.id.next:
		if (isPlayingCurrentPlaylist()) {
			Intent intent;
			intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);
		} else {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		break;
	case R.id.indicator_shuffle:
		// Toggles between the two modes, based on what getShuffleMode reports, and shows a toast
		// naming the new state.
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		break;
	case R.id.indicator_repeat:
		// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
		// playlist or mode counts as OFF.
		Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
			: Playlist.RepeatMode.OFF;
		switch (currentMode) {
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
		break;
	}
}

// The request code for the system settings screen. It differs from the action ids 1 to 3 that
// permission requests use.
static final int REQUEST_CODE_ASK_PERMISSIONS = 50;

private void updateNowPlaying() {
	// Nothing is shown for playback that belongs to another playlist.
	if (audioService == null) return;
	if (!isPlayingCurrentPlaylist()) return;

	// Without a current track only the time is reset, and the title is left as it was.
	if (audioService.hasCurrentTrack()) {
		// The title is rewritten only after the view reference was cleared, for example by
		// playTrackAt or onStop; otherwise broadcasts keep it current.
		if (trackTitleView == null) {
			setTrackTitle(audioService.getNowPlayingText());
		}
		int pos = audioService.getPosition();
		// -1 means no known position and shows "0:00".
		String curTime = pos != -1 ? TimeFormatter.format(pos) : "0:00";
		setCurrentTimeText(curTime);
		if (audioService.isPlaying()) {
			if (currentTimeView != null) {
				// Removing before posting keeps exactly one pending progress update, however often
				// this method runs.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	} else {
		setCurrentTimeText("0:00");
	}
	updatePlayPauseButtons(audioService.isPlaying());
}

private void setCurrentTimeText(String curTime) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}

	if (currentTimeView != null) {
		currentTimeView.setText(curTime);
	}
}

// For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)"; a
// remote item then gets a space and its URI appended. With no title the URI alone is used, and
// with no item the subtitle is empty. A non-empty result is wrapped in the listening_to string.
private String buildTitleText(AudioItem item) {
	String subtitle = "";

	if (item != null && item.title != null && item.title.length() > 0) {
		String album = item.album;
		String artist = item.artist;
		String year = item.year;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		subtitle = item.title;
		// Commas go only between parts that are present, so an album alone gives "Song (Album)"
		// and album with year gives "Song (Album, 1999)".
		if (hasAlbum || hasArtist || hasYear) {
			subtitle += " (";
			if (hasAlbum) {
				subtitle += album;
			}
			if (hasArtist) {
				subtitle += (hasAlbum ? ", " : "") + artist;
			}
			if (hasYear) {
				subtitle += (hasAlbum || hasArtist ? ", " : "") + year;
			}
			subtitle += ")";
		}
		if (item.isRemote()) {
			if (subtitle.length() > 0) {
				subtitle += " ";
			}
			subtitle += item.uri;
		}
	} else if (item != null && item.uri != null && item.uri.length() > 0) {
		subtitle = item.uri;
	}

	return subtitle.length() > 0 ? getString(R.string.listening_to, subtitle) : "";
}

private void playTrackAt(int position) {
	if (playlist != null) {
		// The local index moves even when nothing is played, because the item is missing or the
		// service is not connected.
		playlist.setCurrentIndex(position);
	}
	// The item is read through the adapter rather than the playlist, so the position must be valid
	// for the adapter's list.
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem item = null;
	if (adapter != null) {
		item = (AudioItem)adapter.getItem(position);
	}
	// Without a connected service, only the local index changes.
	if (item != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent;
		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
		// Do not set the player type here. Remember what we were using before.
		startService(intent);
		// Clearing the cached title view makes the following updateNowPlaying write the new
		// track's title.
		trackTitleView = null;
		// When the service is not bound yet, the play intent doubles as the bind intent.
		// onServiceConnected then refreshes the display.
		if (!serviceConnected) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateNowPlaying();
		}
	}
}

// Set when the connection reports in and cleared only in onDestroy, so it can outlive
// onServiceDisconnected.
private AudioService audioService;

/**
 * Where the user lets go of the seek bar, the same share of the track is played from.
 */
private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
	@Override
	AudioService getAudioService() {
		// Returns null while the service plays another list, so the seek bar only acts on this
		// activity's playback.
		return isPlayingCurrentPlaylist() ? audioService : null;
	}
};

/** Defines callbacks for service binding, passed to bindService(). */
private ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to the service, cast the IBinder and get the service instance
		ServiceBinder binder = (ServiceBinder)service;
		// The binder holds a reference to the service, and the service instance is taken from it.
		audioService = (AudioService)binder.serviceRef.get();
		serviceConnected = true;

		hasTimeDisplay();
		updateNowPlaying();
		// A service paused on this list makes the time blink straight away, without waiting for a
		// state broadcast.
		if (audioService != null && isPlayingCurrentPlaylist()
			&& audioService.getState() == AudioService.PlaybackState.Paused) {
			startBlinking();
		}

		// Three cases: the service already holds this playlist, so its instance is adopted; it
		// holds a different non-empty list, which is left alone; or it has none or an empty one,
		// so it is given ours.
		if (playlist != null && audioService != null) {
			Playlist listFromService = audioService.getPlaylist();
			// Does the audio service already have a playlist?
			if (listFromService != null && listFromService.size() != 0) {
				// The service's instance becomes the activity's list, so both share one current
				// index and state, and the adapter is switched to it.
				if (playlist.isSamePlaylist(listFromService)) {
					// The list is functionally the same.
					// Use the version from the audio service.
					playlist = listFromService;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(listFromService);
					}
				}
			} else {
				// The service gets this playlist, because it has none or an empty one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(isCacheEnabled());
			}
			isCacheEnabled();
			// A pending autoplay request wins over resumeFromStart, and both are cleared, so
			// neither repeats on a later reconnect.
			if (autoPlayTrack >= 0) {
				playTrackAt(autoPlayTrack);
				// Don't autoplay again until we get a new intent
				autoPlayTrack = -1;
				resumeFromStart = false;
				return;
			}
			// Runs only when no autoplay index was pending.
			if (resumeFromStart) {
				playTrackAt(0);
				// Don't autoplay again until we get a new intent
				resumeFromStart = false;
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared. The service reference is kept until onDestroy.
		serviceConnected = false;
	}
};

private AudioCacheService audioCacheService;
private boolean cacheBound;

private TrackInfoHolder cacheTask;

private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to the service, cast the IBinder and get the service instance
		ServiceBinder binder = (ServiceBinder)service;
		// The cache service instance comes from the binder in the same way as the audio service.
		audioCacheService = (AudioCacheService)binder.serviceRef.get();
		cacheBound = true;
		String fileName = "audio_cache.dat";
		// The cache is switched to the shared file, and then this screen's own cache file is
		// merged into it.
		audioCacheService.switchCache(fileName);
		audioCacheService.mergeCache("Radio251733_cache.dat");
		isCacheEnabled();
		// A new sync task runs on every connection, holding the service as bound now; onStop
		// cancels it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = Radio251733.this;
		cacheSyncTask.cacheService = audioCacheService;
		cacheSyncTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		cacheTask = null;
		isCacheEnabled();
	}
};

/** Brings the cache states of the playlist items in line with the local files and the audio service. */
final class CacheSyncTask extends AsyncTask {
	/**
	 * The activity whose playlist, audio service and list view the task reads and redraws.
	 */
	Radio251733 owner;
	/** The cache service as bound when the task was created. */
	AudioCacheService cacheService;

	/**
	 * Same test as the activity's hasCachedFile, but on the service captured when the task was
	 * created.
	 */
	private boolean hasCachedFile(String fileName) {
		return fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachePath(fileName)).exists();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Reads the activity's fields from the worker thread, so a playlist swapped during the run
		// is not seen.
		Playlist list = owner.playlist;
		boolean refresh = false;
		if (list != null && cacheService != null) {
			boolean networkAvailable = NetworkState.isConnected();
			AudioService service = owner.audioService;
			if (service != null) {
				boolean isCurrentActive = list.isSamePlaylist(service.getPlaylist());
				// When the service plays another list, AudioItem.empty() stands in so that no item
				// matches as current.
				AudioItem currentItem = isCurrentActive ? service.getCurrentItem() : AudioItem.empty();
				int listSize = list.size();
				refresh = false;
				for (int i = 0; i < listSize && !isCancelled(); i++) {
					AudioItem audioItem = list.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;
						boolean isItemCurrent = audioItem.matches(currentItem);
						// Only items the cache service knows are reconciled; unknown URIs are
						// skipped apart from the current-item update below.
						if (cacheService.contains(uri)) {
							CacheItem cacheEntry = cacheService.getCacheItem(uri);
							if (cacheEntry.cached) {
								// An entry flagged as having a local file loses the flag when
								// the file is gone. A DOWNLOADED entry
								// without the flag gets it back if the file exists, and otherwise
								// drops to NONE.
								if (!hasCachedFile(cacheEntry.fileName)) {
									// There was a cache entry for this URI, but not a local file.
									cacheService.setCached(uri, false);
									refresh = true;
								}
							} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasCachedFile(cacheEntry.fileName)) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
							CacheItem.CacheState state = cacheEntry.state;
							// Queued downloads restart only with a network. Entries still marked
							// PLAYING or STREAMING that are not the service's current item become
							// STOPPED.
							if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
								// Restart queued downloads.
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									cacheService.queueDownload(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isCurrentActive || !isItemCurrent)) {
								// Marked as playing, but not playing on the audio service.
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
						// The current item takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isCurrentActive && isItemCurrent) {
							CacheItem.CacheState newState;
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								// An item that is neither playing nor paused keeps its cache
								// state.
								if (!service.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							cacheService.setState(uri, newState);
							refresh = true;
						}
					}
				}
			} else {
				// Without an audio service, only the cached flags are reconciled with the files on
				// disk; playback states are left alone.
				int listSize = list.size();
				refresh = false;
				for (int i = 0; i < listSize && !isCancelled(); i++) {
					AudioItem audioItem = list.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (cacheService.contains(uri)) {
							CacheItem cacheEntry = cacheService.getCacheItem(uri);
							// A cached entry with its file present is skipped. One with the file
							// gone loses the flag.
							if (cacheEntry.cached) {
								if (hasCachedFile(cacheEntry.fileName)) {
									continue;
								}
								cacheService.setCached(uri, false);
							} else {
								// An uncached DOWNLOADED entry gets the flag back when its file
								// exists, and otherwise drops to NONE.
								if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (hasCachedFile(cacheEntry.fileName)) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							refresh = true;
						}
					}
				}
			}
		} else if (owner.playlist != null) {
			AudioCacheService audioCacheService = owner.audioCacheService;
		}
		// True when any entry changed, so onPostExecute knows to redraw the list.
		return refresh;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object params) {
		// doInBackground always returns a Boolean, so the cast holds.
		Boolean refresh = (Boolean)params;
		// No redraw happens after cancellation, or once the list view is gone.
		if (!isCancelled() && refresh && owner.recyclerView != null) {
			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}

private Runnable progressRunnable = new Runnable() {
	@Override
	public void run() {
		// Stops quietly after the service reference has been cleared.
		if (audioService == null) return;
		int currentPosition;
		// Updates the seek bar and time together when the seek bar is known, or the time alone
		// otherwise.
		if (seekBar != null) {
			currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			// Reposts itself once a second while playing, so the display stops updating when
			// playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			hasTimeDisplay();
			currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	}
};

/** Receives broadcasts from AudioService. */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is ignored while the service plays another list, so a different screen's
		// playback never changes these controls.
		String action = intent.getAction();
		// This check runs before any action is examined, so it also covers errors and title
		// changes.
		if (!isPlayingCurrentPlaylist()) return;

		if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
			//change state of player
			String playbackStateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
			intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
			// valueOf throws if the state extra is missing or names no PlaybackState constant.
			AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
			switch (playbackState) {
			case Preparing:
				if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				stopBlinking();
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");
				break;
			// Stopping resets the seek bar and time, shows play, stops blinking and blanks any
			// title other than the no_track string.
			case Stopped:
				resetProgress();
				updatePlayPauseButtons(false);
				stopBlinking();
				// The no_track placeholder is kept; any other title is cleared.
				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					setTrackTitle("");
				}
				break;
			case Playing: {
				hasVideo();
				hasTimeDisplay();
				updateNowPlaying();
				updatePlayPauseButtons(true);
				stopBlinking();
			}
			break;
			// Pausing shows the play button and makes the time blink until playback resumes or
			// stops.
			case Paused:
				updatePlayPauseButtons(false);
				startBlinking();
				break;
			default:
				break;
			}

			// The rows are redrawn after every state change, so their play markers follow the
			// service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
			//update seek bar
			if (seekBar != null) {
				// A broadcast without a position gives 0, which shows as the start of the track.
				int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				hasTimeDisplay();
				int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
		} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			hasNowPlayingText();
			String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no_track placeholder.
			if (text == null || text.length() == 0) {
				text = getString(R.string.no_track);
			} else {
				// While stopped, new text is blanked unless the title already shows the
				// placeholder, so a stopped player does not show a stale track name.
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
			}
			setTrackTitle(text);
		} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
			// The error message replaces the title; a broadcast without a message changes nothing.
			String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
			if (error != null) {
				setTrackTitle(error);
			}
		}
	}
}

/** Receives broadcasts from AudioCacheService. */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		isCacheEnabled();
	}
}

/** Receives broadcasts from SetRingtoneService. */
public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/** Receives broadcasts from PlaylistManager. */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// matchesCurrentList is computed before the playlist is replaced, so it compares the
		// service with the old list. A service that has no list also counts as a match.
		if ("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Compare the current list to this one, or the one on the service if any.
			boolean matchesCurrentList = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The manager hands its result over through the shared slot, not in the intent. A null
			// slot leaves the current list as it is.
			Playlist listFromManager = Radio251733_PlaylistManager.getSharedPlaylist();
			if (listFromManager != null) {
				playlist = listFromManager;
				// The manager's list takes the saved repeat mode, else OFF, and the activity's
				// shuffle mode.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Lines the loaded list up with the service's position and state before the list
				// is redrawn.
				syncPlaylist(Radio251733.this, playlist);
				refreshList();
				// The loaded list is saved straight back through the manager, with the modes
				// applied above.
				savePlaylistFile();
				// The service is given the new instance only when it was on the old list or had
				// none.
				if (matchesCurrentList) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				hasVideo();
				hasTimeDisplay();
				updateNowPlaying();
				if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				isCacheEnabled();
			}
		} else if ("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file exists, so the list is rebuilt from the resource arrays.
			expandPlaylist();
		} else if ("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Compare the current list to this one, or the one on the service if any.
			boolean matchesCurrentList = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Same adoption as PLAYLIST_LOADED, except the list is not saved here, because the
			// manager was told to save after expanding.
			Playlist listFromManager = Radio251733_PlaylistManager.getSharedPlaylist();
			if (listFromManager != null) {
				playlist = listFromManager;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylist(Radio251733.this, playlist);
				refreshList();
				if (matchesCurrentList) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				isCacheEnabled();
			}
			// Runs even when the shared slot was empty, so the spinner never stays up after an
			// expansion finishes.
			hideRefreshAction();
		} else if ("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev513556.app519050.Radio251733.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws if the status names no PlaylistStatus constant. Only
				// ERROR_EXPANDING hides the spinner; other errors change nothing.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
				switch (playlistStatus) {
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

static void syncPlaylist(Radio251733 context, Playlist loadedPlaylist) {
	// Nothing happens without a service or a loaded list.
	if (context.audioService != null && loadedPlaylist != null) {
		// When the service has no playlist, it simply receives the loaded one along with player
		// type 3.
		Playlist currentList = context.audioService.getPlaylist();
		if (currentList != null) {
			Playlist.prepare();
			// Only adjust the position if the service isn't already using this activity's list.
			if (!currentList.matches((Object)context.playlist)) {
				// A service playing a different playlist keeps its list: the return skips every
				// step below, including setPlaylist.
				if (!currentList.isSamePlaylist(loadedPlaylist)) {
					// Leaves both the loaded list and the service untouched.
					return;
				}
				// Put the current position at the same place it is on the service's list.
				int currentTrack = currentList.getCurrentIndex();
				// The service list's own index is trusted only when its item equals the service's
				// current item; otherwise the item is searched for in the loaded list.
				if (currentTrack == -1 || !AudioItem.areSame(currentList.getItem(currentTrack), context.audioService.getCurrentItem())) {
					AudioItem currentAudioItem = context.audioService.getCurrentItem();
					if (currentAudioItem != null) {
						// The lookup uses indexOf first and then the URI. For example, an item at
						// row 5 of the loaded list gives 5, and an item found by neither gives -1.
						currentTrack = loadedPlaylist.indexOf(currentAudioItem);
						if (currentTrack == -1) {
							// Try looking up the item by its URI.
							currentTrack = loadedPlaylist.indexOfUri(currentAudioItem.uri);
						}
					} else {
						currentTrack = -1;
					}
				}
				// Out-of-range results, including -1, leave the loaded list's current index as it
				// was.
				if (loadedPlaylist.isValidIndex(currentTrack)) {
					loadedPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The loaded list takes over the service's playback state, so the rows show it
			// correctly.
			loadedPlaylist.playbackState = context.audioService.getState();
		}
		// Reached whenever the service had no list, or had this or the same playlist. The service
		// then switches to the loaded instance.
		context.audioService.setPlaylist(loadedPlaylist);
		context.audioService.playerType = 3;
	}
}

}
