/*
 * Shows a radio station playlist in a list and drives playback through a bound AudioService,
 * keeping the play and pause buttons, track title, elapsed time and seek bar in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Radio262874_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and are merged with the service's own playlist by
 * syncWithServicePlaylist. onStart binds the audio and cache services and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters, so the two must stay paired. A
 * bound AudioCacheService lets CacheSyncTask reconcile cache entries with files on disk, and each
 * list row's context menu offers a track info dialog, sharing, cache actions and setting the track
 * as ringtone, notification or alarm sound after permission checks.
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
 * Implements the click, row click and row context menu listeners itself, so the activity passes
 * itself three times when it creates the PlaylistAdapter in refreshTrackList.
 */
public class Radio262874 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These values become menu group ids in onCreateContextMenu, while the menu item id carries
	 * the row index; onContextItemSelected switches on the group and acts on that index, so the
	 * values must stay distinct.
	 */
	private static final int CONTEXT_MENU_OPTION_RINGTONE = 1;
	private static final int CONTEXT_MENU_OPTION_NOTFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_OPTION_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_OPTION_SHARE = 4;
	private static final int CONTEXT_MENU_OPTION_INFO = 6;
	private static final int CONTEXT_MENU_OPTION_PLAY = 11;
	private static final int CONTEXT_MENU_OPTION_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_OPTION_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_OPTION_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_OPTION_RESUME = 15;
	private static final int CONTEXT_MENU_OPTION_PAUSE = 16;
	private static final int CONTEXT_MENU_OPTION_STOP = 17;
	private static final int CONTEXT_MENU_OPTION_REMOVE_FROM_CACHE = 18;
	private static final int CONTEXT_MENU_OPTION_DELETE_FROM_CACHE = 19;

	/**
	 * Ids for the managed dialogs; showDialog creates each once through onCreateDialog and refills
	 * it through onPrepareDialog on every show.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * The first three codes go to ActivityCompat.requestPermissions and return in
	 * onRequestPermissionsResult; the write settings code is used with startActivityForResult and
	 * returns in onActivityResult, so it must not collide with the others.
	 */
	private static final int APP_PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int APP_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int APP_PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	private static final int APP_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static boolean sEnabled = true;

	/**
	 * Shared by every instance of the activity; isParentReachable queries it with this activity
	 * and the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio262874_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
	 */
	private String statusText;

	// Set while the activity is being retained across a configuration change.
	private boolean retainedForConfig;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the info dialog; showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across a restart
	 * of the activity.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null only while a request is pending, and when
	 * it comes back from saved state onCreate treats the track info as being restored.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream uri by isNewHtml; when they are equal, onPrepareDialog skips the
	 * stream query and shows the info dialog without stream data.
	 */
	volatile String lastBadHtml;
	/**
	 * When set, refreshTrackList or onServiceConnected start track 0 if the service is not already
	 * busy with this playlist; both clear it after use, and onCreate starts with it false.
	 */
	private boolean playFirstOnConnect;
	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady records a refresh
	 * animation asked for before that item existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	private TextView currentTimeView;

	/**
	 * Builds "radio_event"; callers discard the result.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				nameId = R.string.alarm_sound;
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		return getString(nameId);
	}

	/**
	 * Looks the time view up on first use and caches it; if the layout has no such view the text
	 * is dropped without error.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks in order external storage, a playlist, a valid row, a non-live item and, for
	 * ringtones only, a phone radio, showing a toast and stopping at the first failure; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type. For example, asking for
	 * a ringtone on a device whose phone type is PHONE_TYPE_NONE shows the wifi toast and starts
	 * nothing, while a notification sound on the same device goes ahead.
	 */
	private void startSetRingtone(int trackIndex, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null)
		{
			AudioItem item = null;

			// An out-of-range index leaves item null, which falls through to the
			// could-not-get-item toast.
			if (this.playlist.isValidIndex(trackIndex))
			{
				item = this.playlist.getItem(trackIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager is fetched here, before onStart registers receivers with it, and
		// the controls are inflated before the buttons are looked up.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio262874_activity_title);

		// Inflates radio_controls in place of the stub; View.NO_ID makes the inflated root keep
		// the id from its own layout instead of taking a new one.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached and routes clicks to onClick; a
		// missing button is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null)
		{
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);

		// -1 marks an unset station; it is replaced with the default index from StationNames.
		if (stationId == -1)
		{
			this.stationId = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo = false;

		// Every key read here is written by onSaveInstanceState and the two sets of names must
		// match exactly, or the value silently comes back as null, false or the given default.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending info item in the bundle also counts as restoring, even when
			// ShowingTrackInfo was false, so the playlist is loaded with a max age of 0 below.
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();

		// The autoplay extra is read only on a fresh start, so recreating the activity after a
		// rotation does not start the track again; -1 means no autoplay.
		if (startingIntent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		this.playFirstOnConnect = false;

		// If the manager is idle the playlist source is decided now; if it is already loading, the
		// result will arrive later through PlaylistManagerReceiver.
		if (!Radio262874_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262874_track_types, R.array.Radio262874_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed as MAX_AGE_MILLISECS; it
				// is replaced by 0 while track info is shown or being restored.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo)
				{
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with repeat off and the saved shuffle mode, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio262874/radio_playlist_37";
				builder = builder.addTracks(this, R.array.Radio262874_track_files, R.array.Radio262874_track_titles, R.array.Radio262874_track_descriptions, R.array.Radio262874_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				this.playlist = builder.build();

				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed; on a restore the saved flag
			// stays. If the manager is expanding, the refresh animation is requested again.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262874_track_types, R.array.Radio262874_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio262874_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the colour from the toolbar theme.
		int toolbarColor = -1;
		applyThemeColor(toolbarColor);
	}

	/**
	 * A tabColor of -1 leaves the controls background alone; swatchColor goes through
	 * applyThemeColor, so -1 there also falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int tabColor, int swatchColor)
	{
		if (tabColor != -1)
		{
			this.toolbarSwatchColor = tabColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyThemeColor(swatchColor);
	}

	/**
	 * Settles toolbarColor, either the given colour or, for -1, the text colour of the
	 * toolbar_theme attribute, leaving the field unchanged when that attribute is 0. The accent
	 * colour derives from it, and the colour then tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private void applyThemeColor(int tabColor)
	{
		if (tabColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarThemeAttr != 0)
			{
				tabColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				this.toolbarColor = tabColor;
			}
		}
		else
		{
			this.toolbarColor = tabColor;
		}

		this.toolbarAccentColor = this.toolbarColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarThemeAttr != 0)
		{
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.toolbarColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);

		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);

		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		view = (ImageView) findViewById(R.id.stop);

		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so the title survives in saved state
	 * even when the view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Asks Radio262874_PlaylistManager to load the saved JSON playlist; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.LOAD", null, this, Radio262874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262874_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with the same name, modes and owner as the built one,
	 * then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING. The manager's
	 * answer, PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, stops the animation started
	 * here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio262874_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio262874/radio_playlist_37";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio262874_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262874_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262874_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262874_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262874_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262874_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the saved scroll position and handles any pending autoplay once both a playlist and the
	 * service exist.
	 */
	private void refreshTrackList()
	{
		if (this.trackList == null)
		{
			return;
		}

		if (this.trackList.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio262874);
			this.trackList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreScrollPosition();

		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// True when the service is stopped, or paused on a different playlist. For
				// example, autoPlayTrack 2 with the service paused on another station plays row 2,
				// while the service paused on this playlist leaves it paused.
				final boolean state = (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame));

				if (state)
				{
					playTrack(this.autoPlayTrack);
				}

				// Cleared whether or not the track started, so an autoplay request fires at most
				// once.
				this.autoPlayTrack = -1;
			}
			else
			{
				// Without autoplay or playFirstOnConnect there is nothing to start.
				if (!playFirstOnConnect)
				{
					return;
				}

				final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean state = (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame));

				if (state)
				{
					playTrack(0);
				}
			}

			this.playFirstOnConnect = false;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void startRefreshAnimation()
	{
		boolean startIt = true;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startIt = false;
		}

		this.startProgressWhenReady = startIt;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Dialogs are created once per id until removeDialog drops them. The info dialog's inflated
	 * view is kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the
	 * scroll position from.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling stops the running task and forgets the item; removeDialog
						// makes the next showDialog build a new progress dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			case DIALOG_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								// Both dismiss paths clear showingTrackInfo, which stops
								// onPrepareDialog from filling the view and is what
								// onSaveInstanceState stores.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			default:
				dialog = super.onCreateDialog(id);

		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Runs on every showDialog, so the info fields and the fetch are refreshed each time the
		// dialog appears.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_INFO:
			{
				// Nothing is filled unless showTrackInfo has set showingTrackInfo and the dialog
				// view exists.
				if (!this.showingTrackInfo || (this.trackInfoView == null))
				{
					return;
				}

				TextView title_text = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (title_text != null)
				{
					String text = this.trackInfoTitle;

					// A null or empty title shows track_has_no_title instead of a blank heading.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.track_has_no_title);
					}

					title_text.setText(text);
				}

				View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = this.trackInfoView.findViewById(R.id.artist_line);

				TextView artist_text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, divider and text are hidden together when its value is
				// null or empty; for example, an empty artist hides all three artist views, while
				// a set artist shows them with the text.
				if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() == 0))
				{
					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.GONE);
					}

					if (artist_line != null)
					{
						artist_line.setVisibility(View.GONE);
					}

					if (artist_text != null)
					{
						artist_text.setVisibility(View.GONE);
					}
				}
				else
				{

					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.VISIBLE);
					}

					if (artist_line != null)
					{
						artist_line.setVisibility(View.VISIBLE);
					}

					if (artist_text != null)
					{
						artist_text.setText(this.trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}

				View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
				View album_line = this.trackInfoView.findViewById(R.id.album_line);

				TextView album_text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() == 0))
				{
					if (album_heading != null)
					{
						album_heading.setVisibility(View.GONE);
					}

					if (album_line != null)
					{
						album_line.setVisibility(View.GONE);
					}

					if (album_text != null)
					{
						album_text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (album_heading != null)
					{
						album_heading.setVisibility(View.VISIBLE);
					}

					if (album_line != null)
					{
						album_line.setVisibility(View.VISIBLE);
					}

					if (album_text != null)
					{
						album_text.setText(this.trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}

				View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
				View year_line = this.trackInfoView.findViewById(R.id.year_line);

				TextView year_text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if ((this.trackInfoYear == null) || (this.trackInfoYear.length() == 0))
				{
					if (year_heading != null)
					{
						year_heading.setVisibility(View.GONE);
					}

					if (year_line != null)
					{
						year_line.setVisibility(View.GONE);
					}

					if (year_text != null)
					{
						year_text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (year_heading != null)
					{
						year_heading.setVisibility(View.VISIBLE);
					}

					if (year_line != null)
					{
						year_line.setVisibility(View.VISIBLE);
					}

					if (year_text != null)
					{
						year_text.setText(this.trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}

				View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcast_text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() == 0))
				{
					if (shoutcast_heading != null)
					{
						shoutcast_heading.setVisibility(View.GONE);
					}

					if (shoutcast_line != null)
					{
						shoutcast_line.setVisibility(View.GONE);
					}

					if (shoutcast_text != null)
					{
						shoutcast_text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcast_heading != null)
					{
						shoutcast_heading.setVisibility(View.VISIBLE);
					}

					if (shoutcast_line != null)
					{
						shoutcast_line.setVisibility(View.VISIBLE);
					}

					if (shoutcast_text != null)
					{
						shoutcast_text.setText(this.trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}

				View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
				View description_line = this.trackInfoView.findViewById(R.id.description_line);

				TextView description_text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() == 0))
				{
					if (description_heading != null)
					{
						description_heading.setVisibility(View.GONE);
					}

					if (description_line != null)
					{
						description_line.setVisibility(View.GONE);
					}

					if (description_text != null)
					{
						description_text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (description_heading != null)
					{
						description_heading.setVisibility(View.VISIBLE);
					}

					if (description_line != null)
					{
						description_line.setVisibility(View.VISIBLE);
					}

					if (description_text != null)
					{
						description_text.setText(this.trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						// The scroll position is applied through post, so it runs after the
						// current pass, once the description text is in place; showTrackInfo
						// resets it to 0 for new data.
						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, Radio262874.this.trackInfoScrollY);
								}
							});
						}
					}
				}

				break;
			}

			case DIALOG_PROGRESS:
			{
				// Chooses how to fetch info from the kind of item: a stream query for live
				// streams, an asset read for packaged files and a remote query otherwise.
				final AudioItem item = this.trackInfoItem;

				// With no item there is nothing to fetch, so removal of the progress dialog is
				// posted to run after this prepare call returns.
				if (item == null)
				{
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}

					return;
				}

				if (item.type.isLiveStream())
				{
					// A uri equal to lastBadHtml skips the stream query and shows the title and
					// description with StreamInfo.empty(), so no stream status lines appear.
					if (isNewHtml(item.uri))
					{

						this.trackInfoItem = item;

						Radio262874DownloadListener c = new Radio262874DownloadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(c);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;

					// One callback serves both the asset and the remote task.
					TrackInfoCallback trackInfoCallback = new Radio262874TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						this.trackInfoTask = task;

						try
						{
							// The playlist folder, or the default folder without a playlist,
							// prefixes the asset path; for example folder "audio" and uri "a.mp3"
							// open "audio/a.mp3", and an empty folder leaves "a.mp3".
							String path = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if ((folder != null) && (!"".equals(folder)))
							{
								path = folder + "/" + path;
							}
							final AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the pending state is cleared and the
							// progress dialog removed, so no info dialog follows.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}

				break;
			}
		}
	}

	/** The track info helpers: the request is over, so nothing waits on it any more. */
	void clearTrackInfo()
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * Resets the saved scroll so the next info dialog opens at the top.
	 */
	void bindTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending request at once, then on the UI thread removes the progress dialog, fills
	 * the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem theItem, final StreamInfo trackInfo)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					String shoutcast;
					String separator = System.getProperty("line.separator");

					StringBuilder info;

					// StreamInfo.empty() is compared by identity, so only that instance counts as
					// no stream data.
					final boolean haveStreamInfo = ((trackInfo != null) && (trackInfo != StreamInfo.empty()));

					if (haveStreamInfo)
					{
						// Name
						if (trackInfo.getSongTitle().length() > 0)
						{
							// For example, item title "Jazz" and song title "Tune" give "Jazz",
							// two line separators, then "Tune"; an empty song title leaves "Jazz".
							trackInfoTitle = theItem.title + separator + separator + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = theItem.title;
						}

						// On-line status
						info = new StringBuilder();
						// A status of 0 reads as offline and any other value as online.
						final boolean onLine = (trackInfo.status != 0);
						final int streamStatusId = (onLine) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						info.append(getString(streamStatusId));
						info.append(separator);

						// Listeners
						info.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						info.append(separator);

						// Peak listeners
						info.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						info.append(separator);

						// Listener limit
						info.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						info.append(separator);

						// Bitrate
						info.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

						shoutcast = info.toString();
					}
					else
					{
						trackInfoTitle = theItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					String description = theItem.description;

					trackInfoDescription = description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewHtml(theItem.uri);
				}
			});
		}
	}

	/* Service connection to AudioPlayback */
	int stationId = -1;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks for null because the
	 * bind completes after onStart.
	 */
	private AudioService audioService;
	/**
	 * onStart binds only when both flags are false, and onStop unbinds when either is set and
	 * clears both, so a bind in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Row to start once the service connects or the list is refreshed; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/* Audio playlist */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance comes from the binder's serviceRef.
			Radio262874.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio262874.this.serviceBound = true;

			// Poll the service for current status.
			updateNowPlaying();

			// A service paused on this playlist makes the elapsed time blink.
			if ((Radio262874.this.audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startTimeBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				// Check if the service is playing something
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks is given this playlist without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					final boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

					// When the service already plays the same playlist, its instance replaces ours
					// and goes to the adapter, so the list shows the service's current row and
					// state.
					if (playingThisPlaylist)
					{
						Radio262874.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Radio262874.this.trackList.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending autoplay row wins over playFirstOnConnect; both are cleared after use.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value.
			Radio262874.this.serviceBound = false;
		}
	};

	private TrackInfoHolder cacheHelper;

	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Each tick flips the time view between visible and invisible; ticks do nothing until the view
	 * has been found.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((timeBlinkState) ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	private boolean timeBlinkState = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * On connect the cache switches to audio_cache.dat, merges Radio262874_cache.dat and starts
	 * CacheSyncTask against this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Radio262874.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio262874.this.cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio262874_cache.dat");
			Radio262874.this.cacheSyncTask = new CacheSyncTask();
			Radio262874.this.cacheSyncTask.activity = Radio262874.this;
			Radio262874.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Radio262874.this.cacheHelper = null;
		}
	};

	/**
	 * Hold the request code and the row index across the permission dialog, the settings screen
	 * and the permission callbacks; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	/**
	 * Stores the request, then asks the user to allow writing system settings. OK opens the
	 * settings screen, whose return reaches onActivityResult; Cancel, any other button or
	 * dismissing clears the pending values.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int soundType)
	{
		this.pendingRequestCode = permissionRequestCode;
		this.pendingSoundType = soundType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the system open this app's own write settings
						// page.
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(settingsIntent, APP_PERMISSIONS_REQUEST_WRITE_SETTINGS);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it the method asks, after a
	 * rationale dialog when the system suggests one, and returns; the rest happens in
	 * onRequestPermissionsResult. With it the track is handled at once and the pending values
	 * cleared.
	 */
	private void requestSoundPermission(final int permissionRequestCode, int soundType)
	{
		this.pendingRequestCode = permissionRequestCode;
		this.pendingSoundType = soundType;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int granted = ContextCompat.checkSelfPermission(this, permission);

		if (granted != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads pendingRequestCode when OK is pressed, so the code stored
								// above is the one requested.
								ActivityCompat.requestPermissions(Radio262874.this, new String[]{permission}, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
			}

			return;
		}

		// The second argument carries the row index, passed on as startSetRingtone's track index;
		// the request code picks the sound type.
		switch (permissionRequestCode)
		{
			case APP_PERMISSIONS_REQUEST_RINGTONE:
			{
				startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case APP_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
			{
				startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case APP_PERMISSIONS_REQUEST_ALARM_SOUND:
			{
				startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == APP_PERMISSIONS_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Resumes only when both values survived the trip; requestSoundPermission stores
				// them again and still checks the storage permission.
				if ((this.pendingRequestCode != -1) && (this.pendingSoundType != -1))
				{
					requestSoundPermission(this.pendingRequestCode, this.pendingSoundType);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no special permission is checked, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case APP_PERMISSIONS_REQUEST_RINGTONE:
			{
				// An empty result array, as when the request is interrupted, is treated as a
				// denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case APP_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case APP_PERMISSIONS_REQUEST_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared after every result, including codes handled by the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE reports
		// none.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener()
	{
		// Seeking reaches the service only while it plays this playlist; otherwise null is
		// returned.
		@Override
		AudioService getAudioService()
		{
			return isPlayingThisPlaylist() ? audioService : null;
		}
	};
	/**
	 * Shows the service position on the seek bar and time label, using "0:00" for -1, and reposts
	 * itself every 1000 ms while the service plays, so the chain ends by itself once playback
	 * stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio262874.this.audioService != null)
			{
				if (Radio262874.this.seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (Radio262874.this.audioService.isPlaying())
					{
						Radio262874.this.seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (Radio262874.this.audioService.isPlaying())
					{
						Radio262874.this.currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Restarts the blink timer; stopTimeBlink ends it.
	 */
	private void startTimeBlink()
	{
		if (blinkTicker != null)
		{
			blinkTicker.start();
		}
	}

	/**
	 * Makes the label visible again, so stopping mid-blink never leaves it hidden.
	 */
	private void stopTimeBlink()
	{
		if ((blinkTicker != null) && (currentTimeView != null))
		{
			blinkTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up if onStop has dropped it, then puts bar and label back to 0.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Marks the row current even without a service, then, given an adapter item and a service,
	 * gives the service this playlist and starts its play action with the row index.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached view makes updateNowPlaying rewrite the title, since it sets the
			// title only when trackTitleView is null.
			this.trackTitleView = null;

			// If not yet bound, binds with the same intent; onServiceConnected then refreshes the
			// display.
			if (!this.serviceBound)
			{
				this.bindPending = true;
				bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative row indices are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio262874");
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays the playlist's current row, or row 0 without a playlist.
					int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio262874");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist it moves to the previous track; otherwise
				// only the local playlist steps back and the list is redrawn, and playback does
				// not start.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, taking OFF when there is
				// no playlist or mode.
				Playlist.RepeatMode mode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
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

	private boolean isPlayingThisPlaylist()
	{
		// True only when a bound service is playing a playlist that isSamePlaylist matches with
		// ours.
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private void updateNowPlaying()
	{
		// Does nothing unless the service plays this playlist, so another station's state never
		// reaches these controls.
		if ((this.audioService != null) && isPlayingThisPlaylist())
		{
			if (this.audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (this.audioService.isPlaying() && (this.currentTimeView != null))
				{
					// Removing pending callbacks first keeps a single updater chain instead of
					// starting another on each call.
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// True only when the service plays this playlist; then play is hidden and pause shown,
		// otherwise the reverse. For example, playing another station shows play.
		final boolean paused = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (paused)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (paused)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed entirely.
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			// Captured so startRefreshAnimation can expand it; an animation requested before the
			// menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Returns true for handled items; anything else, including repeat items with no playlist,
		// goes to the superclass.
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				processed = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first, so the refreshTrackList that follows expansion
				// scrolls back to it.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio262874");

				processed = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;

				break;
			}

			case R.id.share:
			{
				String shareText = "";
				// Share text comes from the service's now playing text plus a shareable uri, else
				// from the playlist's current item, else from the station name. For example, now
				// playing "Tune" with no shareable uri gives listening_to with "Tune".
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					shareText = buildListeningText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				processed = true;
				break;
			}

			default:
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * One Toast instance is reused, its text replaced on each call; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", empty album, year "1999" and a
	 * present uri "u" give "Song (A, 1999) u", wrapped in listening_to. An empty title uses the
	 * uri alone; with neither, the result is empty.
	 */
	private String buildListeningText(final AudioItem item)
	{
		String listeningText = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean havePerformer = ((artist != null) && (artist.length() > 0));
				final boolean haveAlbum = ((album != null) && (album.length() > 0));
				final boolean haveYear = ((year != null) && (year.length() > 0));

				// Parentheses are added only if artist, album or year is present, with commas only
				// between present values; for example, only album "B" gives "Song (B)".
				if (havePerformer || haveAlbum || haveYear)
				{
					title += " (";

					if (havePerformer)
					{
						title += artist;

						if (haveAlbum)
						{
							title += ", " + album;
						}

						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				listeningText = title;
			}
			else
			{
				String path = item.uri;

				if ((path != null) && (path.length() > 0))
				{
					listeningText = item.uri;
				}
			}
		}

		if (listeningText.length() > 0)
		{
			listeningText = getString(R.string.listening_to, listeningText);
		}

		return listeningText;
	}

	/**
	 * Adds a menu item per allowed action, each with the option as group and the row as item id;
	 * an invalid row or missing playlist adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(index))
		{
			return;
		}

		final AudioItem item = this.playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(CONTEXT_MENU_OPTION_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone also needs a phone radio, matching the check in startSetRingtone.
		if (this.canSetRingtone && hasPhoneRadio())
		{
			menu.add(CONTEXT_MENU_OPTION_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.canSetNotificationSound)
		{
			menu.add(CONTEXT_MENU_OPTION_NOTFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.canSetAlarmSound)
		{
			menu.add(CONTEXT_MENU_OPTION_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.canShare)
		{
			menu.add(CONTEXT_MENU_OPTION_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// The item id is the row index set in onCreateContextMenu; -1 means an item not added
		// there.
		int index = menuItem.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();

		switch (groupId)
		{
			case CONTEXT_MENU_OPTION_INFO:
			{
				if (this.playlist != null)
				{
					AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						// Track info is fetched while the progress dialog shows; onPrepareDialog
						// starts the request.
						this.trackInfoItem = item;
						showDialog(DIALOG_PROGRESS);
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_RINGTONE:
			{
				if (this.canSetRingtone)
				{
					// Write settings access is sought first when missing; onActivityResult then
					// continues with requestSoundPermission.
					if (canWriteSettings())
					{
						requestSoundPermission(APP_PERMISSIONS_REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(APP_PERMISSIONS_REQUEST_RINGTONE, index);
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_NOTFICATION_SOUND:
			{
				if (this.canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(APP_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(APP_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
					}

				}

				break;
			}

			case CONTEXT_MENU_OPTION_ALARM_SOUND:
			{
				if (this.canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(APP_PERMISSIONS_REQUEST_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(APP_PERMISSIONS_REQUEST_ALARM_SOUND, index);
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_SHARE:
			{
				if (this.canShare)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						AudioItem item = this.playlist.getItem(index);

						if (item != null)
						{
							String shareText = buildListeningText(item);
							// An empty text from buildListeningText falls back to the station
							// name.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_PLAY:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);

					// Only downloadable, non-live items; the play intent is wrapped in a
					// PendingIntent and handed to the cache service, either directly or through a
					// DOWNLOAD intent with AUTOPLAY true.
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play and load intents do not replace each other.
						final int playRequest = RequestCodes.next();
						final String title = item.title;

						final Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

						if (this.playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", this.playlist.id);
						}

						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio262874_PlaylistManager.getKeyPrefix());

						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
						}

						Intent loadIntent = Radio262874_PlaylistManager.createLoadIntent(this, "Radio262874_playlist.json");
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent actionIntent = PendingIntent.getService(this, playRequest, playIntent, 0);

						if (actionIntent != null)
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(item.uri, false, true, actionIntent);
							}
							else
							{
								Intent urlIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
								urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
								urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", actionIntent);
								startService(urlIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio262874");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);

					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Without a bound cache service the download is requested by intent with
						// AUTOPLAY false; otherwise it is queued directly.
						if (this.audioCacheService == null)
						{
							Intent urlIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
							urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
							startService(urlIntent);
						}
						else
						{
							this.audioCacheService.queueDownload(item.uri);
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem item = this.playlist.getItem(index);

					if (item != null)
					{
						this.audioCacheService.cancelDownload(item.uri);
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_PLAY_TRACK:
			case CONTEXT_MENU_OPTION_RESUME:
			{
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio262874");
				break;
			}

			case CONTEXT_MENU_OPTION_PAUSE:
			{
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if ((audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				break;
			}

			case CONTEXT_MENU_OPTION_STOP:
			{
				if ((audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				break;
			}

			case CONTEXT_MENU_OPTION_REMOVE_FROM_CACHE:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					boolean changed = false;

					// The current row is first stopped, then its cache progress reset; other rows
					// only have their progress reset, which needs the bound cache service. The
					// list is redrawn after either.
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}

						changed = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = this.trackList.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_OPTION_DELETE_FROM_CACHE:
			{
				if (this.playlist != null)
				{
					AudioItem item = this.playlist.getItem(index);

					if (item != null)
					{
						// Deletion goes to the bound cache service, or by intent when none is
						// bound.
						if (this.audioCacheService == null)
						{
							Intent urlIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							urlIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
							startService(urlIntent);
						}
						else
						{
							this.audioCacheService.delete(item.uri);
						}
					}
				}

				break;
			}

			default:
				// Unknown groups go to the superclass; every handled group returns true below.
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Applies the mode to both our playlist and the service's, then stores its name under
	 * PREF_PLAYLIST_MODE; a toast is shown only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}

		Playlist svcList = null;

		if (this.audioService != null)
		{
			svcList = this.audioService.getPlaylist();
		}

		if (svcList != null)
		{
			svcList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * The saved preference wins; without one the mode comes from our playlist, then the service,
	 * then SEQUENTIAL. A stored name not in ShuffleMode makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String saved = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;

		if (saved != null)
		{
			mode = Playlist.ShuffleMode.valueOf(saved);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on the service and our playlist, then stores its name under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (this.audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist also counts.
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Radio262874.this.playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio262874_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Radio262874.this.playlist = playlist;
					// The saved repeat mode, else OFF, and the shuffle mode are re-read on every
					// reload.
					Radio262874.this.playlist.repeatMode = repeatMode;
					Radio262874.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio262874.this.playlist);
					refreshTrackList();
					// The loaded playlist, now carrying the saved modes and service state, is
					// written back through the manager.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(Radio262874.this.playlist);
						audioService.playerType = 3;
					}

					Radio262874.this.updateNowPlaying();

					if ((Radio262874.this.audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved to load, so the playlist is built by expansion.
				Radio262874.this.expandPlaylist();
			}
			else if ("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Radio262874.this.playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio262874_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Radio262874.this.playlist = playlist;
					Radio262874.this.playlist.repeatMode = repeatMode;
					Radio262874.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio262874.this.playlist);
					refreshTrackList();

					if (wasPlaying)
					{
						audioService.setPlaylist(Radio262874.this.playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even if the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status string is parsed as a PlaylistStatus; only ERROR_EXPANDING
					// changes anything.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Stopped:
					{
						// The seek bar and buttons are reset and blinking stops; the title is
						// cleared unless it already reads no_track.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						// The service's now playing text becomes the title and the time starts
						// from 0.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					}

					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
					}

					break;

					default:
						break;
				}

				// Rows are redrawn after any state change so they show the new state.
				RecyclerView.Adapter adapter = Radio262874.this.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Ignore new text while stopped unless the title already shows "no track".
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

				if (text != null)
				{
					setTrackTitle(text);
				}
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

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled so it does not report to a destroyed activity.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;

		if (this.blinkTicker != null)
		{
			this.blinkTicker.stop();
		}

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved each time the activity leaves the front.
		saveListState();
		this.retainedForConfig = false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending info item is saved so onCreate can restart the fetch.
		if (this.trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			// The scroll is read from the live dialog only while it shows; otherwise the key is
			// absent and onCreate uses 0.
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void savePlaylist()
	{
		// Publishes this.playlist as the manager's current playlist before sending SAVE, so the
		// manager writes this instance.
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.action.SAVE", null, this, Radio262874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262874_playlist.json");

		Radio262874_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio262874_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Since bind doesn't start a service instance, we are always a client,
		// whether we bind or not.
		if (!this.serviceBound && !this.bindPending)
		{
			// bindPending is reset only in onStop. Until then no further bind is started here.
			this.bindPending = true;

			Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound)
		{
			// Stores bindService's result, so a failed bind stays false and is tried again at the
			// next onStart.
			this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// and stop pair registers once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// No save is started while the manager is already saving.
		if (this.playlistExpandable && !Radio262874_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync task is cancelled before the cache service it reads is unbound and cleared.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.cacheServiceBound)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.audioCacheService = null;
		}

		if (this.serviceBound || this.bindPending)
		{
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		stopTimeBlink();
		// Cached views are dropped so the next onStart and updateNowPlaying look them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a retained instance; onPause clears the flag again.
		this.retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Start values; applyThemeColor overwrites them.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;

	private boolean isNewHtml(final String html)
	{
		// For example, "u" against lastBadHtml "u" is false and against "v" is true; null is
		// always false.
		return ((html != null) && (html.equals(this.lastBadHtml) == false));
	}

	private boolean isCachedFilePresent(final AudioCacheService cacheService, final String fileName)
	{
		// True only with a service, a non-empty name and a file existing at the cache path for it.
		return ((cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists());
	}

	/**
	 * Shared preference file holding the repeat and shuffle modes as enum names, read back with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.AudioActivity";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, the playback state and the current row in this
	 * activity's own preferences, not the shared file from getPrefs.
	 */
	void saveListState()
	{
		if (this.layoutManager != null)
		{
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is fully visible, so position 0 is stored instead.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Scrolls to the stored row, or 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void syncWithServicePlaylist(final Playlist playlist)
	{
		if ((this.audioService == null) || (playlist == null))
		{
			return;
		}

		Playlist servicePlaylist = this.audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// When the service's playlist differs from ours but is the same playlist, the current
			// row is recovered: the service's row if it holds the service's current item, else
			// that item's position in the new playlist, searched by item and then by uri. A
			// different playlist returns without handing it over.
			if (!servicePlaylist.matches((Object) this.playlist))
			{
				if (!servicePlaylist.isSamePlaylist(playlist))
				{
					return;
				}

				int index = servicePlaylist.getCurrentIndex();

				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
				{
					AudioItem item = this.audioService.getCurrentItem();

					if (item != null)
					{
						index = playlist.indexOf(item);

						if (index == -1)
						{
							index = playlist.indexOfUri(item.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
			}

			// The service's playback state is copied even when the playlists already match.
			playlist.playbackState = this.audioService.getState();
		}

		this.audioService.setPlaylist(playlist);
		this.audioService.playerType = 3;
	}

	private Toast toast = null;


	/**
	 * Walks the playlist off the UI thread and reconciles each cache entry with its file on disk,
	 * and, with a service, its playing state; it returns whether anything changed so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio262874 activity;

		@Override
		protected Object doInBackground(final Object[] parameters)
		{
			boolean changed = false;
			Playlist playlist = this.activity.playlist;

			final AudioCacheService cache = this.activity.audioCacheService;

			if ((playlist != null) && (cache != null))
			{
				boolean onWifi = NetworkState.isWifi();

				final AudioService service = this.activity.audioService;
				if (service != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());
					// For another playlist an empty item replaces the service's current one when
					// matching rows.
					AudioItem playing = (playingThisPlaylist) ? service.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;

					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String cacheUrl = item.uri;
							final boolean itemPlaying = item.matches(playing);

							if (cache.isCached(cacheUrl))
							{
								CacheItem cacheItem = cache.getCacheItem(cacheUrl);

								// A cached entry whose file is gone is marked uncached; a
								// DOWNLOADED entry is marked cached if its file exists, else reset
								// to NONE.
								if (cacheItem.cached)
								{
									boolean exists = this.activity.isCachedFilePresent(cache, cacheItem.fileName);

									if (!exists)
									{
										cache.setCached(cacheUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = this.activity.isCachedFilePresent(cache, cacheItem.fileName);

									if (exists)
									{
										cache.setCached(cacheUrl, true);
									}
									else
									{
										cache.setState(cacheUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items are queued again only on wifi, and only when
								// downloadable and not live.
								if (onWifi && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cache.queueDownload(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !itemPlaying))
								{
									cache.setState(cacheUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row the service plays gets STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (playingThisPlaylist && itemPlaying)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										cache.setState(cacheUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cache.setState(cacheUrl, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (service.isPaused())
								{
									cache.setState(cacheUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; entries already in agreement
					// continue without setting changed.
					int size = playlist.size();
					changed = false;

					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String cacheUrl = item.uri;

							if (cache.isCached(cacheUrl))
							{
								CacheItem cacheItem = cache.getCacheItem(cacheUrl);

								if (cacheItem.cached)
								{
									boolean exists = this.activity.isCachedFilePresent(cache, cacheItem.fileName);

									if (exists)
									{
										continue;
									}

									cache.setCached(cacheUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									boolean exists = this.activity.isCachedFilePresent(cache, cacheItem.fileName);

									if (exists)
									{
										cache.setCached(cacheUrl, true);
									}
									else
									{
										cache.setState(cacheUrl, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(final Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();

			// The list is redrawn only if the task finished uncancelled, something changed and the
			// list exists.
			if ((!isCancelled()) && changed && (this.activity.trackList != null))
			{
				RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
