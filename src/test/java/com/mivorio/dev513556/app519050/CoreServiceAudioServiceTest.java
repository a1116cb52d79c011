/*
 * Drives AudioService through its start-command intents under Robolectric and checks what it
 * reports back. setUp gives every media source a fake length of TRACK_MILLIS, registers one local
 * receiver that records every broadcast of interest in broadcasts and each state extra in states,
 * and then creates the service. Each test builds a Playlist with playlist(), hands it to the
 * service, and calls send(). send() delivers an intent straight to onStartCommand and then drains
 * the main looper, so that queued work such as prepare and completion callbacks runs before the
 * assertions. last() then picks the newest broadcast of a given action.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The AudioService rules the station screen jobs rest on: the state broadcasts of play, pause and
 * stop, next/previous and track ends with repeat and shuffle, seeking, a play queued for its
 * playlist, and a track that can't be played.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceAudioServiceTest
{
	/**
	 * The only URI that playlist() types as "stream". Other http URIs become "file", and anything
	 * else becomes "asset".
	 */
	private static final String STREAM = "http://127.0.0.1:8765/stream";
	/**
	 * The length in milliseconds the fake player reports for every source. Tests advance the
	 * looper by TRACK_MILLIS + 100 to carry a track past its end.
	 */
	private static final int TRACK_MILLIS = 10000;

	private Application app;
	private AudioService service;
	/**
	 * State names in arrival order. Tests compare the whole list through toString, so an extra,
	 * missing or reordered transition fails the test.
	 */
	private final List<String> states = new ArrayList<String>();
	/**
	 * Every broadcast of the five filtered actions, in arrival order. last() scans it from the
	 * end.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// ShadowMediaPlayer needs media info for a source before it can prepare it. Here every
		// source, including the stream, gets a 10000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// The receiver is registered before the service is built, so nothing the service
		// broadcasts from create onward is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);
		// create() runs onCreate only. No command reaches the service until a test calls send() or
		// onStartCommand.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Builds a playlist named "Station" whose track i is titled "Track i", with null descriptions,
	 * because a fresh String[] holds nulls. For example, playlist(STREAM, "sample_track.mp3")
	 * yields the types ["stream", "asset"].
	 */
	private static Playlist playlist(String... files)
	{
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			titles[i] = "Track " + i;
			// A URI equal to STREAM is a stream, any other http URI is a plain file, and
			// everything else is an asset name.
			types[i] = files[i].startsWith("http") ? (files[i].equals(STREAM) ? "stream" : "file") : "asset";
		}
		return new Playlist.PlaylistBuilder("Station", "Station/list").addTracks(files, titles, new String[files.length], types).build();
	}

	private void send(String action, int trackIndex)
	{
		// The intent names AudioService as its component, as a caller's startService intent would,
		// although it is delivered directly here.
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative trackIndex leaves EXTRA_TRACK_INDEX out, so the service acts on its own
		// current track.
		if (trackIndex >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		// Player type 3 should come back on the state broadcast, and the first test checks that it
		// does.
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
		// Calling onStartCommand directly skips startService, so the command runs at once on the
		// test thread. The same start id is reused for every call.
		service.onStartCommand(intent, 0, 1);
		// Running the queued main-looper work makes the states final by the time send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the newest recorded broadcast with this action, or null if none has arrived yet.
	 */
	private Intent last(String action)
	{
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (action.equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		return null;
	}

	@Test
	public void playPauseResumeStopBroadcastTheirStatesAndShowTheNotification()
	{
		service.setPlaylist(playlist(STREAM, "sample_track.mp3"));

		// Playing index 1 (the asset) sends Preparing and then Playing once the looper has run the
		// prepare.
		send(AudioService.ACTION_PLAY, 1);
		assertEquals("[Preparing, Playing]", states.toString());
		// The player type sent with the command is echoed on the state broadcast.
		assertEquals(3, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals("Track 1", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
		// While playing, the service is in the foreground. Its notification text is the track
		// title followed by " (playing)".
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("Track 1 (playing)", shadowOf(notification).getContentText().toString());

		send(AudioService.ACTION_PAUSE, -1);
		assertTrue(service.isPaused());
		// a PLAY for the paused track resumes it
		send(AudioService.ACTION_PLAY, 1);
		// STOP resets the position to -1, stops the service from inside, and removes the
		// foreground notification. That is why the notification is null afterward.
		send(AudioService.ACTION_STOP, -1);
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(service).getLastForegroundNotification());

		// a live stream is streaming and can't seek
		send(AudioService.ACTION_PLAY, 0);
		assertTrue(service.isStreaming());
		// This seek is sent without draining the looper. The position stays under 3000 because a
		// stream does not seek.
		Intent seek = new Intent(AudioService.ACTION_SEEK).putExtra(AudioService.EXTRA_SEEK_POSITION, 3000);
		service.onStartCommand(seek, 0, 2);
		assertTrue(service.getPosition() < 3000);
	}

	@Test
	public void nextPreviousAndTrackEndsFollowRepeatAndShuffle()
	{
		Playlist list = playlist("http://127.0.0.1:8765/a.mp3", "http://127.0.0.1:8765/b.mp3", "http://127.0.0.1:8765/c.mp3");
		service.setPlaylist(list);
		// Playback starts at index 0 of three plain file tracks.
		send(AudioService.ACTION_PLAY, 0);

		// NEXT from 0 moves to 1 and announces the new index in BROADCAST_TRACK_CHANGED.
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		// Two PREVs from 1 go 1 → 0 → 2. Stepping back from the first track wraps to the last of
		// the three.
		send(AudioService.ACTION_PREV, -1);
		send(AudioService.ACTION_PREV, -1);
		assertEquals("previous wraps to the last track", 2, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// the end of the last track: ALL_TRACKS wraps, ONE_TRACK repeats, OFF stops
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Idling 10100 ms lets the fake player finish track 2. With ALL_TRACKS, playback continues
		// at index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// With ONE_TRACK, the end of track 0 replays track 0 instead of advancing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// PREV from 0 wraps to the last track, so the next track end under OFF is the end of the
		// list, where playback stops.
		send(AudioService.ACTION_PREV, -1);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertTrue(service.isStopped());

		// stopped, NEXT only moves the current track; with shuffle it picks one not yet played
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Starting from 0, two shuffled NEXTs must land on two different tracks, neither of them
		// 0. With three tracks, that leaves 1 and 2 in some order.
		list.setCurrentIndex(0);
		send(AudioService.ACTION_NEXT, -1);
		int first = list.getCurrentIndex();
		send(AudioService.ACTION_NEXT, -1);
		int second = list.getCurrentIndex();
		assertTrue(first != 0 && second != 0 && first != second);
		assertTrue(service.isStopped());
		// While stopped, the now-playing text still follows the current track.
		assertEquals("Track " + second, service.getNowPlayingText());
	}

	@Test
	public void seekMovesTheTrackAndReportsThePosition()
	{
		service.setPlaylist(playlist("sample_track.mp3"));
		send(AudioService.ACTION_PLAY, 0);

		// A file track can seek. 4000 of its 10000 ms comes back both from getPosition and in the
		// EXTRA_SEEK_POSITION extra of BROADCAST_POSITION_CHANGED.
		Intent seek = new Intent(AudioService.ACTION_SEEK).putExtra(AudioService.EXTRA_SEEK_POSITION, 4000);
		service.onStartCommand(seek, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getPosition());
		assertEquals(4000, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		// REWIND returns the position to 0.
		send(AudioService.ACTION_REWIND, -1);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsLoad()
	{
		Playlist list = playlist(STREAM, "sample_track.mp3");
		// The load intent targets a station's playlist manager. The service only receives it
		// wrapped in a PendingIntent that it can fire.
		Intent load = new Intent(app, Radio263463_PlaylistManager.class);
		// The play names playlist id "Station" and index 1, but no playlist has been set on the
		// service, so it cannot start at once.
		Intent play = new Intent(AudioService.ACTION_PLAY)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Station")
				.putExtra(AudioService.EXTRA_TITLE, "Track 1")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(app, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The service fires the load PendingIntent, which Robolectric records as a started
		// service, and stays stopped while it waits.
		assertEquals(Radio263463_PlaylistManager.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(service.isStopped());

		// The static onPlaylistLoaded hands the loaded list to the service. The queued play then
		// runs on it at the requested index 1.
		AudioService.onPlaylistLoaded(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(list, service.getPlaylist());
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBeOpenedReportsAnError()
	{
		// The fake player throws an IOException when this URI is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/gone.mp3"), new IOException("gone"));
		service.setPlaylist(playlist("http://127.0.0.1:8765/gone.mp3"));
		send(AudioService.ACTION_PLAY, 0);

		// The failure leaves the service stopped. The error broadcast reads "Unable to play "
		// followed by the track title.
		assertTrue(service.isStopped());
		assertEquals("Unable to play Track 0", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		// The audio focus asked for the track is given back, so other apps play on.
		assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void aPauseDuringATransientFocusLossStaysWhenTheFocusReturns()
	{
		service.setPlaylist(playlist("sample_track.mp3"));
		send(AudioService.ACTION_PLAY, 0);
		// A transient focus loss pauses playback.
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());

		// After an explicit PAUSE during the loss, AUDIOFOCUS_GAIN leaves playback paused instead
		// of resuming it.
		send(AudioService.ACTION_PAUSE, -1);
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
