/*
 * Plays soundboard sounds on top of AudioService. onStartCommand routes the five published
 * actions, plus URL and the conditional pause and play actions, to base-class methods. A play
 * request while already playing first seeks back to zero. A receiver registered in onCreate turns
 * audio-becoming-noisy events into a pause passed straight to onStartCommand. Audio focus is
 * requested and abandoned through audioFocusHelper and tracked in the audioFocus field. Loading,
 * the pause, skip, rewind and stop state hooks, and URL preparation are empty here.
 */
package com.mivorio.dev513556.app519050;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service for the soundboard.
 */
public class SoundboardService extends AudioService
{
	/**
	 * Built once and reused, so abandoning focus passes the same request object that was used to
	 * request it.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final protected void load(String trackName, long maxAgeSeconds)
	{
	}

	@Override
	final void play(Intent intent)
	{
		// Playing again while already playing restarts the sound instead of being ignored, but
		// only when the player reports SEEK_TO support.
		if (state == PlaybackState.Playing)
		{
			// if currently playing and get a play intent then restart the sound
			if (adManager != null)
			{
				// seek back to the start if the player supports seeking
				if (adManager.hasFeature(PlayerControl.Feature.SEEK_TO))
					adManager.seekTo(0);
			}
		}
		super.play(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registered on the application context; any exception is swallowed so that service
			// creation does not fail.
			getApplicationContext().registerReceiver(
					noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Unregistering a receiver that was never registered throws, which is swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	protected final void onPauseState()
	{
	}

	@Override
	protected final void onSkipState()
	{
		// do nothing for now
	}

	@Override
	protected final void onRewindState()
	{
		// do nothing for now
	}

	@Override
	protected final void onStopState()
	{
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// State is set to Playing first; the notification then shows the track title followed by
		// the playing string in parentheses.
		setState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" +
				getString(R.string.audio_notification_playing) + ")");
		notifyPlaying(); // notify that now playing
	}

	@Override
	final int getNotificationId()
	{
		return 1;
	}

	@Override
	final int getServiceType()
	{
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev513556.app519050.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev513556.app519050.soundboard.action.PAUSE";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev513556.app519050.soundboard.action.SKIP";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev513556.app519050.soundboard.action.STOP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev513556.app519050.soundboard.action.REWIND";
	}

	@Override
	protected final void onUrl(String url)
	{
		// nothing to prepare here
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.URL".equals(action))
			{
				handleUrl(intent);
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev513556.app519050.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// requests are pending.
		return START_NOT_STICKY;
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// if headphone state changes then pause audio...
				Intent pauseIntent = new Intent(
						"com.mivorio.dev513556.app519050.soundboard.action.PAUSE",
						null,
						context,
						AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev513556.app519050.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Called directly rather than through startService, so the class named in the
				// intent plays no part and the pause runs immediately on the receiver's thread.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	final AudioFocusRequest createAudioFocusRequest()
	{
		// Accepts delayed focus gain and asks to pause rather than duck.
		if (audioFocusRequest == null)
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus()
	{
		// AudioFocusRequest exists only from API 26 (O); older releases use the helper's overloads
		// that take no request.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Requests only when focus is LOST and resets it to NONE on success, so repeated calls
			// do nothing while focus is held.
			if (audioFocus == AudioService.AudioFocusLossReason.LOST &&
					audioFocusHelper != null &&
					audioFocusHelper.requestFocus(createAudioFocusRequest()))
			{
				audioFocus = AudioService.AudioFocusLossReason.NONE;
			}
		}
		else if (audioFocus == AudioService.AudioFocusLossReason.LOST &&
				audioFocusHelper != null &&
				audioFocusHelper.requestFocus())
			audioFocus = AudioService.AudioFocusLossReason.NONE;
	}

	@Override
	final void abandonAudioFocus()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Abandons only when focus is not already LOST, so the same cached request is released
			// once.
			if (audioFocus != AudioService.AudioFocusLossReason.LOST &&
					audioFocusHelper != null &&
					audioFocusHelper.abandonFocus(createAudioFocusRequest()))
			{
				audioFocus = AudioService.AudioFocusLossReason.LOST;
			}
		}
		else
		{
			if (audioFocus != AudioService.AudioFocusLossReason.LOST &&
					audioFocusHelper != null &&
					audioFocusHelper.abandonFocus(AudioManager.STREAM_MUSIC))
				audioFocus = AudioService.AudioFocusLossReason.LOST;
		}
	}
}
