/*
 * Starts SoundboardService through the application context with full soundboard.action intents,
 * then checks its playback state, foreground notification and audio-focus request. setUp creates
 * the service and obtains it again through its binder's serviceRef. It then gives the service a
 * playlist of one asset sound, with every source reported as 30000 ms long. start() sends an
 * intent with startService. It then takes each intent Robolectric recorded as started, asserts
 * that the intent targets SoundboardService, passes it to onStartCommand, and finally drains the
 * main looper.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * SoundboardService's soundboard.action intents, started the way a caller starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceSoundboardTest
{
	/**
	 * The action prefix. Tests append PLAY, PAUSE, REWIND, SKIP or STOP.
	 */
	private static final String ACTION = "com.mivorio.dev513556.app519050.soundboard.action.";

	private Application app;
	private SoundboardService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every source lasts 30 s, long enough for the 5 s advances in the tests below.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		// bound callers hand the service its sounds
		SoundboardService bound = (SoundboardService)((ServiceBinder)service.onBind(new Intent(app, SoundboardService.class))).serviceRef.get();
		bound.setPlaylist(new Playlist.PlaylistBuilder("Soundboard", "Soundboard/sounds")
				.addTracks(new String[] {"sample_track.mp3"}, new String[] {"Sound"}, new String[] {""}, new String[] {"asset"})
				.build());
	}

	/** Starts the intent as a caller does and runs what startService queued for the service. */
	private void start(String action)
	{
		app.startService(new Intent(ACTION + action, null, app, SoundboardService.class));
		Intent started;
		// startService only records the intent. Nothing reaches onStartCommand unless this loop
		// delivers it.
		while ((started = shadowOf(app).getNextStartedService()) != null)
		{
			assertEquals(new ComponentName(app, SoundboardService.class), started.getComponent());
			service.onStartCommand(started, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playPlaysTheSound()
	{
		start("PLAY");
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Sound (playing)",
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
		// The last focus request must ask for full AUDIOFOCUS_GAIN.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, ((AudioFocusRequest)shadowOf(app.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest().audioFocusRequest).getFocusGain());
	}

	@Test
	public void pausePauses()
	{
		start("PLAY");
		start("PAUSE");
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
	}

	@Test
	public void playWhilePlayingRestartsTheSound()
	{
		start("PLAY");
		// Advancing the clock 5000 ms plays 5 s of the sound. A restart then shows as a position
		// below 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(service.getPosition() >= 5000);
		start("PLAY");
		assertTrue(service.getPosition() < 1000);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void rewindSkipAndStop()
	{
		start("PLAY");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		start("REWIND");
		assertTrue(service.getPosition() < 1000);
		// SKIP with a single sound leaves the service playing.
		start("SKIP");
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		start("STOP");
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void audioBecomingNoisyPauses()
	{
		start("PLAY");
		// The noisy event is a global broadcast sent through the application, not a local one. It
		// pauses playback.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
	}
}
