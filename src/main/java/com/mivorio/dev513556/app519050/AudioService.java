package com.mivorio.dev513556.app519050;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: live streams and remote files over http,
 * tracks shipped in assets/ (relative to the playlist's folder) and files from the audio cache.
 * Activities bind to it (START) and drive it with started intents (PLAY, PAUSE, STOP, PREV,
 * NEXT, REWIND, SEEK); it reports through LocalBroadcastManager broadcasts and shows a
 * notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static final String ACTION_START = "com.mivorio.dev513556.app519050.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev513556.app519050.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev513556.app519050.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev513556.app519050.audio.action.STOP";
	public static final String ACTION_PREV = "com.mivorio.dev513556.app519050.audio.action.PREV";
	public static final String ACTION_NEXT = "com.mivorio.dev513556.app519050.audio.action.NEXT";
	public static final String ACTION_REWIND = "com.mivorio.dev513556.app519050.audio.action.REWIND";
	public static final String ACTION_SEEK = "com.mivorio.dev513556.app519050.audio.action.SEEK";

	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = "com.mivorio.dev513556.app519050.extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.mivorio.dev513556.app519050.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev513556.app519050.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.broadcast.ERROR";

	// The playlist manager extras a queued play fills into the load request it sends.
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The cache the station screens keep their downloaded tracks in.
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	private static final float DUCK_VOLUME = 0.1f;

	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * What became of the audio focus: NONE while held, LOST when not held (also before the first
	 * request), TRANSIENT or DUCK while another app has it for a short while.
	 */
	public enum AudioFocusLossReason
	{
		NONE,
		LOST,
		TRANSIENT,
		DUCK
	}

	/**
	 * Control of the current player, as far as it supports it.
	 */
	public interface PlayerControl
	{
		enum Feature
		{
			PAUSE,
			SEEK_TO
		}

		boolean hasFeature(Feature feature);

		void seekTo(int positionMillis);
	}

	/**
	 * The running service, for the playlist managers' static calls.
	 */
	private static volatile AudioService runningService;

	/**
	 * The player type the last caller asked for (the stations set 3).
	 */
	public int playerType;

	protected PlaybackState state = PlaybackState.Stopped;
	protected AudioFocusLossReason audioFocus = AudioFocusLossReason.LOST;
	protected AudioFocusHelper audioFocusHelper;
	/**
	 * Control of the prepared player; null while there is none.
	 */
	protected PlayerControl adManager;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean pausedByFocusLoss;
	private AudioFocusRequest baseFocusRequest;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private boolean foreground;

	// A play that waits for its playlist to be loaded by the playlist manager.
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent playlistLoadIntent;

	/**
	 * Headphones unplugged: pause.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
			{
				pause(true);
			}
		}
	};

	// region Lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		audioFocusHelper = new AudioFocusHelper((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		runningService = this;
	}

	@Override
	public void onDestroy()
	{
		if (runningService == this)
			runningService = null;
		try
		{
			unregisterReceiver(noisyReceiver);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		releasePlayer();
		abandonAudioFocus();
		state = PlaybackState.Stopped;
		removeNotification();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getNextAction().equals(action))
				skip();
			else if (getPreviousAction().equals(action))
				previous();
			else if (getRewindAction().equals(action))
				rewind();
			else if (getSeekAction().equals(action))
				seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
		}
		return START_NOT_STICKY;
	}

	// endregion

	// region Actions

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getSkipAction()
	{
		return ACTION_NEXT;
	}

	public String getRewindAction()
	{
		return ACTION_REWIND;
	}

	public String getSeekAction()
	{
		return ACTION_SEEK;
	}

	// endregion

	// region Playlist and state

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * false drops a play that waits for its playlist to be loaded.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
	}

	public boolean hasCurrentTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public String getTrackTitle()
	{
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * The position in milliseconds, or -1 without a prepared player.
	 */
	public int getPosition()
	{
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
			return player.getCurrentPosition();
		return -1;
	}

	/**
	 * The track's length in milliseconds, or -1 without a prepared player or for a live stream.
	 */
	public int getDuration()
	{
		if (player != null && !isStreaming() && (state == PlaybackState.Playing || state == PlaybackState.Paused))
			return player.getDuration();
		return -1;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/**
	 * Sets the state, keeps it on the playlist and broadcasts STATE_CHANGED.
	 */
	protected void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	// endregion

	// region Playback

	/**
	 * Plays the TRACK_INDEX of the playlist (its current index when absent). The track already
	 * playing keeps playing, a paused one resumes. A play for a playlist the service does not hold
	 * waits for it: the PLAYLIST_LOAD_INTENT is sent and onPlaylistLoaded starts the track.
	 */
	void play(Intent intent)
	{
		if (intent.hasExtra(EXTRA_PLAYER_TYPE))
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			playlistLoadIntent = loadIntent;
			autoPlay = true;
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null)
				setNowPlayingText(title);
			load(null, 0);
			return;
		}
		if (playlist == null || playlist.size() == 0)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index < 0)
			index = playlist.getCurrentIndex();
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			broadcastError(getString(R.string.audio_error_no_track));
			return;
		}
		if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)
				&& playlist.getCurrentIndex() == index)
		{
			if (state == PlaybackState.Paused)
				resume();
			return;
		}
		playTrack(index);
	}

	/**
	 * Sends the playlist manager's load request that came with a queued play; a file name and
	 * maximum age (0 = any age) given here replace those in the request.
	 */
	protected void load(String fileName, long maxAgeSeconds)
	{
		if (playlistLoadIntent == null)
			return;
		Intent fillIn = new Intent();
		if (fileName != null)
			fillIn.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		fillIn.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeSeconds * 1000L);
		try
		{
			playlistLoadIntent.send(this, 0, fillIn);
		}
		catch (PendingIntent.CanceledException e)
		{
			autoPlay = false;
			broadcastError(getString(R.string.audio_error_loading_playlist));
		}
	}

	/**
	 * A loaded playlist starts the play waiting for it.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		postPlaylistArrived(playlist);
	}

	/**
	 * Called with the expanded playlist; it starts a play waiting for it, as a loaded one does.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		postPlaylistArrived(playlist);
	}

	private static void postPlaylistArrived(final Playlist playlist)
	{
		final AudioService service = runningService;
		if (service != null && playlist != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.onPlaylistArrived(playlist);
				}
			});
		}
	}

	private void onPlaylistArrived(Playlist arrived)
	{
		if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id))
		{
			autoPlay = false;
			pendingPlaylistId = null;
			setPlaylist(arrived);
			int index = arrived.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : arrived.getCurrentIndex();
			if (arrived.isValidIndex(index))
				playTrack(index);
		}
	}

	/**
	 * Makes the track at index current and starts preparing it.
	 */
	void playTrack(int index)
	{
		playlist.setCurrentIndex(index);
		playItem(playlist.getItem(index));
	}

	void playItem(AudioItem item)
	{
		releasePlayer();
		setCurrentItem(item, playlist != null ? playlist.getCurrentIndex() : -1);
		requestAudioFocus();

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		adManager = new MediaPlayerControl(player);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			player.setAudioAttributes(getAudioAttributes());
		else
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{
			setDataSource(player, item);
		}
		catch (IOException | RuntimeException e)
		{
			releasePlayer();
			abandonAudioFocus();
			setState(PlaybackState.Stopped);
			removeNotification();
			broadcastError(getString(R.string.audio_error_playing, getTrackTitle()));
			return;
		}
		setState(PlaybackState.Preparing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
		player.prepareAsync();
	}

	/**
	 * Assets open relative to the playlist's folder, downloadable files play from the cache once
	 * cached, anything else goes to the player as its URI.
	 */
	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException
	{
		if (item.isAsset())
		{
			String folder = playlist != null && playlist.folder != null && playlist.folder.length() > 0
					? playlist.folder + "/" : "";
			AssetFileDescriptor afd = getAssets().openFd(folder + item.uri);
			try
			{
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
			return;
		}
		if (item.isDownloadable())
		{
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_INDEX_FILENAME);
			File cachedFile = cache != null ? cache.getCachedFile(item.uri) : null;
			if (cachedFile != null)
			{
				mediaPlayer.setDataSource(cachedFile.getPath());
				return;
			}
		}
		mediaPlayer.setDataSource(item.uri);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		enterPlaying();
	}

	private void enterPlaying()
	{
		setState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaying();
	}

	/**
	 * Starts the prepared player at the volume the audio focus allows and reports its position.
	 */
	protected void notifyPlaying()
	{
		if (player == null)
			return;
		float volume = audioFocus == AudioFocusLossReason.DUCK ? DUCK_VOLUME : 1.0f;
		player.setVolume(volume, volume);
		if (!player.isPlaying())
			player.start();
		broadcastPosition(player.getCurrentPosition());
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int next = playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
		if (next >= 0)
			playTrack(next);
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String title = getTrackTitle();
		stopPlayback();
		broadcastError(getString(R.string.audio_error_playing, title));
		return true;
	}

	void resume()
	{
		if (state != PlaybackState.Paused || player == null)
			return;
		requestAudioFocus();
		enterPlaying();
	}

	/**
	 * Pauses a playing track; releaseFocus gives the audio focus back (a pause asked for),
	 * otherwise it is kept to resume when a transient loss ends.
	 */
	void pause(boolean releaseFocus)
	{
		if (state != PlaybackState.Playing || player == null)
		{
			if (releaseFocus && state == PlaybackState.Paused)
			{
				pausedByFocusLoss = false;
				abandonAudioFocus();
			}
			return;
		}
		player.pause();
		setState(PlaybackState.Paused);
		if (releaseFocus)
		{
			pausedByFocusLoss = false;
			abandonAudioFocus();
		}
		onPauseState();
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
	}

	void pauseIfPlaying()
	{
		if (state == PlaybackState.Playing)
			pause(true);
	}

	void playIfPaused(Intent intent)
	{
		if (state == PlaybackState.Paused)
			play(intent);
	}

	/**
	 * The STOP action: stops, then lets the service end once nothing is bound.
	 */
	void stop()
	{
		stopPlayback();
		onStopState();
		stopSelf();
	}

	/**
	 * Stops and releases the player; the current track stays current.
	 */
	public void stopPlayback()
	{
		autoPlay = false;
		releasePlayer();
		abandonAudioFocus();
		pausedByFocusLoss = false;
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		removeNotification();
	}

	/**
	 * Next track (repeat and shuffle through the playlist); it plays when a track was playing,
	 * paused or preparing, otherwise it only becomes current.
	 */
	void skip()
	{
		if (playlist == null)
			return;
		int index = playlist.next(Playlist.AdvanceReason.MANUAL);
		moveTo(index);
		onSkipState();
	}

	void previous()
	{
		if (playlist == null)
			return;
		moveTo(playlist.previous());
	}

	private void moveTo(int index)
	{
		if (index < 0)
			return;
		if (state == PlaybackState.Stopped)
		{
			setCurrentItem(playlist.getItem(index), index);
		}
		else
		{
			playTrack(index);
		}
	}

	/**
	 * Makes the item current and broadcasts TRACK_CHANGED with its index and its title as the
	 * now-playing text.
	 */
	private void setCurrentItem(AudioItem item, int index)
	{
		currentItem = item;
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackIntent);
		setNowPlayingText(getTrackTitle());
	}

	/**
	 * Back to the start of a playing or paused track.
	 */
	void rewind()
	{
		if (state == PlaybackState.Playing || state == PlaybackState.Paused)
		{
			seekTo(0);
			onRewindState();
		}
	}

	public void seekTo(int positionMillis)
	{
		if (adManager != null && adManager.hasFeature(PlayerControl.Feature.SEEK_TO))
			adManager.seekTo(positionMillis);
	}

	/**
	 * The URL action: plays the intent's URI, as the playlist's item when it holds it.
	 */
	void handleUrl(Intent intent)
	{
		String url = intent.getDataString();
		if (url == null || url.length() == 0)
			return;
		onUrl(url);
		int index = playlist != null ? playlist.indexOfUri(url) : -1;
		if (index >= 0)
			playTrack(index);
		else
			playItem(new AudioItem(AudioItem.Type.REMOTE_FILE, url, url, ""));
	}

	private void releasePlayer()
	{
		adManager = null;
		if (player != null)
		{
			player.reset();
			player.release();
			player = null;
		}
	}

	// Hooks for subclasses, called after the state changed.

	protected void onPauseState()
	{
	}

	protected void onSkipState()
	{
	}

	protected void onRewindState()
	{
	}

	protected void onStopState()
	{
	}

	protected void onUrl(String url)
	{
	}

	// endregion

	// region Broadcasts

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int positionMillis)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, positionMillis);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	// endregion

	// region Notification

	int getNotificationId()
	{
		return 2;
	}

	/**
	 * The foreground service type: media playback.
	 */
	int getServiceType()
	{
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	/**
	 * Shows the text in the service's notification; the service is in the foreground while it
	 * prepares or plays.
	 */
	protected void updateNotification(String text)
	{
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(state == PlaybackState.Playing || state == PlaybackState.Preparing)
				.build();
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(getNotificationId(), notification, getServiceType());
			else
				startForeground(getNotificationId(), notification);
			foreground = true;
		}
		else
		{
			if (foreground)
			{
				stopForeground(false);
				foreground = false;
			}
			if (notificationManager != null)
				notificationManager.notify(getNotificationId(), notification);
		}
	}

	private void removeNotification()
	{
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		if (notificationManager != null)
			notificationManager.cancel(getNotificationId());
	}

	// endregion

	// region Audio focus

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/**
	 * Built once, because abandoning the focus must pass the request that gained it.
	 */
	AudioFocusRequest createAudioFocusRequest()
	{
		if (baseFocusRequest == null)
			baseFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		return baseFocusRequest;
	}

	void requestAudioFocus()
	{
		if (audioFocus == AudioFocusLossReason.NONE || audioFocusHelper == null)
			return;
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.requestFocus(createAudioFocusRequest())
				: audioFocusHelper.requestFocus();
		if (granted)
			audioFocus = AudioFocusLossReason.NONE;
	}

	void abandonAudioFocus()
	{
		if (audioFocus == AudioFocusLossReason.LOST || audioFocusHelper == null)
			return;
		boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.abandonFocus(createAudioFocusRequest())
				: audioFocusHelper.abandonFocus(AudioManager.STREAM_MUSIC);
		if (abandoned)
			audioFocus = AudioFocusLossReason.LOST;
	}

	/**
	 * Asks the AudioManager for the focus and follows its changes: a loss pauses (a transient one
	 * resumes when the focus comes back), a duckable loss lowers the volume.
	 */
	public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager;

		AudioFocusHelper(AudioManager audioManager)
		{
			this.audioManager = audioManager;
		}

		public boolean requestFocus()
		{
			return audioManager != null && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		public boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager != null
					&& audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		public boolean abandonFocus(int streamType)
		{
			return audioManager != null
					&& audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		public boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager != null
					&& audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					audioFocus = AudioFocusLossReason.NONE;
					if (player != null)
						player.setVolume(1.0f, 1.0f);
					if (pausedByFocusLoss)
					{
						pausedByFocusLoss = false;
						resume();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					audioFocus = AudioFocusLossReason.DUCK;
					if (player != null && state == PlaybackState.Playing)
						player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					audioFocus = AudioFocusLossReason.TRANSIENT;
					if (state == PlaybackState.Playing)
					{
						pausedByFocusLoss = true;
						pause(false);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					audioFocus = AudioFocusLossReason.LOST;
					pause(true);
					break;
				default:
					break;
			}
		}
	}

	// endregion

	/**
	 * Control of a prepared MediaPlayer: it seeks unless it plays a live stream.
	 */
	private class MediaPlayerControl implements PlayerControl
	{
		private final MediaPlayer mediaPlayer;

		MediaPlayerControl(MediaPlayer mediaPlayer)
		{
			this.mediaPlayer = mediaPlayer;
		}

		@Override
		public boolean hasFeature(Feature feature)
		{
			boolean prepared = state == PlaybackState.Playing || state == PlaybackState.Paused;
			if (feature == Feature.SEEK_TO)
				return prepared && !isStreaming();
			return prepared;
		}

		@Override
		public void seekTo(int positionMillis)
		{
			mediaPlayer.seekTo(positionMillis);
			broadcastPosition(positionMillis);
		}
	}
}
