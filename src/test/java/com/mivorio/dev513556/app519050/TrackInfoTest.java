/*
 * Drives Radio263463's track info action from its context menu and checks the dialog the
 * background fetch ends in, for the stream row at position 0 and the asset row at position 1.
 * setUp starts a StandInStreamServer on loopback and opens the station through UiHost. Each test
 * long-presses a row through chooseTrackInfo, then polls with UiHost.awaitTrackInfo until the
 * dialog shows. The tests read the activity's own fields (mPlaylist, trackInfoTask, pendingItem,
 * lastBadHtml, showingTrackInfo) to see what the fetch left behind, and tearDown stops the server.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info from Radio263463's context menu: a live stream's server status from the stand-in
 * stream server, an asset's tags, the progress dialog's cancel, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Adapter positions of the two rows that openStation asserts are there: the stream first, the
	 * asset second.
	 */
	private static final int LIVE_STREAM = 0;
	private static final int ASSET_TRACK = 1;

	private Application app;
	private StandInStreamServer server;
	private Radio263463 activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh server, so that its listener counts are this test's alone.
		StandInStreamServer.start(app).stop();
		// Kept so that tearDown can stop it, and so tests can stop it early or ask it for a file
		// URL.
		server = StandInStreamServer.start(app);
		openStation();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void liveStreamShowsItsServersStatus() throws Exception {
		// One real listener on the stream, which the server's status page counts.
		HttpURLConnection listener = (HttpURLConnection) new URL(app.getString(R.string.stream_url)).openConnection();
		// The Icy-MetaData header asks for inline stream metadata, as a stream player would. The
		// test only needs the connection open and read from, so that the status page counts it.
		listener.setRequestProperty("Icy-MetaData", "1");
		try {
			assertEquals(200, listener.getResponseCode());
			// Reading at least one byte makes sure the server is serving this listener before the
			// status page is fetched.
			assertTrue(listener.getInputStream().read(new byte[256]) > 0);

			chooseTrackInfo(LIVE_STREAM);
			View info = UiHost.awaitTrackInfo();
			// The title is three lines joined by the platform separator: the station name, a blank
			// line, then the now-playing text the server reports.
			assertEquals("Radio263463 Live" + nl() + nl() + "Mivorio Stand-in - Sample Track", UiHost.shownText(info, R.id.title_text));
			// Each status line is built from the app's own format strings, so the expectation
			// follows any rewording. Current listeners takes 1 for both of its arguments because
			// one connection is open.
			assertEquals(app.getString(R.string.metadata_status_online) + nl()
					+ app.getString(R.string.metadata_current_listeners, 1, 1) + nl()
					+ app.getString(R.string.metadata_peak_listeners, 1) + nl()
					+ app.getString(R.string.metadata_max_listeners, 32) + nl()
					+ app.getString(R.string.metadata_bitrate, 32), UiHost.shownText(info, R.id.shoutcast_text));
			// A stream carries no tag fields, so the artist view is hidden.
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		} finally {
			// Runs in finally, so the stream connection is closed even when an assertion fails.
			listener.disconnect();
		}
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		chooseTrackInfo(ASSET_TRACK);
		assertTags(UiHost.awaitTrackInfo());
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		// mPlaylist is private, so ReflectionHelpers reads it. The item is changed in place, which
		// makes the next fetch take the asset row as a remote file served by the server.
		Playlist playlist = ReflectionHelpers.getField(activity, "mPlaylist");
		AudioItem item = playlist.getItem(ASSET_TRACK);
		item.type = AudioItem.Type.REMOTE_FILE;
		item.uri = server.fileUrl("sample_track.mp3");

		chooseTrackInfo(ASSET_TRACK);
		assertTags(UiHost.awaitTrackInfo());
	}

	/**
	 * Shared by both tag tests: the same title, artist, album and year whether the file comes from
	 * the assets or over HTTP, and the status view hidden.
	 */
	private static void assertTags(View info) {
		assertEquals("Sample Track", UiHost.shownText(info, R.id.title_text));
		assertEquals("Mivorio Stand-in", UiHost.shownText(info, R.id.artist_text));
		assertEquals("Loopback Sessions", UiHost.shownText(info, R.id.album_text));
		assertEquals("2021", UiHost.shownText(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void unreadableStatusPageShowsEmptyInfoAndIsNotAskedAgain() throws Exception {
		// With the server down the status page cannot be read. The activity then records the
		// stream URL in lastBadHtml and shows only the title.
		server.stop();

		chooseTrackInfo(LIVE_STREAM);
		View info = UiHost.awaitTrackInfo();
		assertEquals("Radio263463 Live", UiHost.shownText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(app.getString(R.string.stream_url), activity.lastBadHtml);

		// The same stream again: empty info at once, with no fetch started.
		ShadowDialog.getLatestDialog().dismiss();
		chooseTrackInfo(LIVE_STREAM);
		// A null task shows that no fetch was started for a URL that already failed once.
		assertNull(activity.trackInfoTask);
		assertEquals("Radio263463 Live", UiHost.shownText(UiHost.awaitTrackInfo(), R.id.title_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
		// The paused executor holds the AsyncTask's background work, so the dialog can be
		// cancelled before the fetch runs.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		chooseTrackInfo(ASSET_TRACK);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask task = activity.trackInfoTask;
		// Idling the main looper delivers the cancel listener before the held work is released.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The held work is run only after the cancel, and the looper is idled again so any result
		// gets posted. The asserts then check that it was dropped.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(task.isCancelled());
		assertNull(activity.pendingItem);
		assertFalse(progress.isShowing());
		assertFalse(activity.showingTrackInfo);
		executor.shutdown();
	}

	@Test
	public void missingAssetAndMissingItemShowTheirErrors() throws Exception {
		Playlist playlist = ReflectionHelpers.getField(activity, "mPlaylist");
		// A file name with no asset behind it makes the open fail before any task starts, as the
		// null trackInfoTask below checks.
		playlist.getItem(ASSET_TRACK).uri = "no_such_track.mp3";
		chooseTrackInfo(ASSET_TRACK);
		// The error toast names the track by its title.
		assertEquals(app.getString(R.string.error_getting_asset_file, "Sample Track"), ShadowToast.getTextOfLatestToast());
		assertNull(activity.trackInfoTask);
		// removeDialog: Robolectric's Activity drops the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));

		// The progress dialog with no item chosen (as when it is restored after its fetch ended).
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.track_info_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertFalse(activity.showingTrackInfo);
	}

	private void openStation() throws Exception {
		// UiHost.open builds and shows the station, idles the main looper and runs the services
		// the station started.
		activity = (Radio263463) new UiHost().open(new Intent(app, Radio263463.class)).get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Measured and laid out at a fixed 480 by 800, so that its rows have view holders to find.
		layout(recycler);
		assertEquals(2, recycler.getAdapter().getItemCount());
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** Long-presses the row and chooses the context menu's track info item. */
	private void chooseTrackInfo(int position) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Laid out again before each choice because findViewHolderForAdapterPosition returns null
		// for a row that is not laid out.
		layout(recycler);
		UiHost.chooseFromContextMenu(recycler.findViewHolderForAdapterPosition(position).itemView, R.string.audio_context_menu_track_info);
	}

	/**
	 * Expected texts use the same platform line separator the dialog's texts are joined with.
	 */
	private static String nl() {
		return System.getProperty("line.separator");
	}
}
