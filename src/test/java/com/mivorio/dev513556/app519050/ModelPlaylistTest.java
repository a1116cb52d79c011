/*
 * Builds three-track playlists with a chosen shuffle and repeat mode and checks what next and
 * previous return: the index of the track to play, or -1 when an automatic advance should stop
 * playback. Each check starts from a fresh playlist from threeTracks, because next and previous
 * move the current index and later assertions in a test depend on the calls before them.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the play, previous and next controls rest on: how a playlist advances under its
 * repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelPlaylistTest
{
	/**
	 * The four arrays line up by index, one entry per track: track 0 has type "stream" and tracks
	 * 1 and 2 have type "asset".
	 */
	private static Playlist threeTracks(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Station", "Station/radio_playlist_1");
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.addTracks(new String[] { "http://127.0.0.1:8765/stream", "a.mp3", "b.mp3" },
			new String[] { "Live", "A", "B" }, new String[] { "", "", "" }, new String[] { "stream", "asset", "asset" });
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// From the starting track 0, previous wraps to the last index 2 even with repeat OFF, and
		// it also moves the current track there, which the next assertion relies on.
		assertEquals(2, off.previous());
		// The last track ends: playback stops there; the user's next wraps to the first.
		assertEquals(-1, off.next(Playlist.AdvanceReason.AUTOMATIC));
		// Returning -1 leaves the current index at 2 instead of moving it.
		assertEquals(2, off.getCurrentIndex());
		assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));

		Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the current track 0 when a track ends, but a manual next still moves
		// on from 0 to 1.
		assertEquals(0, one.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));

		Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps an automatic advance from the last index 2 back to 0.
		assertEquals(0, all.next(Playlist.AdvanceReason.AUTOMATIC));
	}

	@Test
	public void shufflePlaysEveryTrackOnceARound()
	{
		Playlist off = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		Set<Integer> played = new HashSet<Integer>();
		played.add(off.getCurrentIndex());
		played.add(off.next(Playlist.AdvanceReason.AUTOMATIC));
		played.add(off.next(Playlist.AdvanceReason.AUTOMATIC));
		// The starting track plus two automatic steps must cover all three indexes, so one
		// shuffled round is a permutation with no repeats.
		assertEquals(3, played.size());
		assertEquals(-1, off.next(Playlist.AdvanceReason.AUTOMATIC));

		Playlist all = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		all.next(Playlist.AdvanceReason.AUTOMATIC);
		// The start plus these two steps completes a round, so the next call begins a new shuffled
		// round.
		int last = all.next(Playlist.AdvanceReason.AUTOMATIC);
		assertNotEquals(last, all.next(Playlist.AdvanceReason.AUTOMATIC));
	}
}
