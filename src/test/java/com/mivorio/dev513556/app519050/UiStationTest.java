/*
 * Runs each station screen's user jobs under Robolectric, once for every class stations() lists,
 * through ParameterizedRobolectricTestRunner. Each test gets a new UiHost: openStation launches
 * the manifest's launcher Activity, taps the station's row on the home screen and keeps the
 * controller of the Activity the tap started, and closeStation stops playback and the server.
 * Helpers look up strings and arrays by the station's simple name, so expected titles, files and
 * types come from resources named after the station. Each step drives the screen and then calls
 * host.idle(), so that started services run and the main looper drains before the asserts read the
 * screen, the AudioService or stored state.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a station screen, each run the way a user runs it: from the
 * launcher, through the home screen, on the station it opens. Add a station to stations() to run
 * them on it too.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UiStationTest
{
	/**
	 * name "{0}" labels each run with its station class, so a failure names the station it ran on.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		// Each inner array is one constructor argument; the runner builds a separate test instance
		// for every class.
		return Arrays.asList(new Object[][]{{Radio263463.class}, {Radio262677.class}, {Shoutcastradio_1628602378_b5fc998f54.class}, {Shoutcastradio_1628596383_e840b7e8a4.class}, {Shoutcastradio_1628545428_b84b06ca7e.class}, {Shoutcastradio_1627133114_984a384f76.class}, {Shoutcastradio_1607946532_eb4bde33a9.class}, {Shoutcastradio_1607608487_35bbcad123.class}, {Radio263617.class}, {Radio263555.class}, {Radio263443.class}, {Radio262871.class}, {Radio251785.class}, {Radio251628.class}, {Radio251632.class}, {Radio251633.class}, {Radio251618.class}, {Radio251730.class}, {Radio251787.class}, {Radio251687.class}, {Radio251617.class}, {Radio251779.class}, {Radio251813.class}, {Radio251814.class}, {Radio251805.class}, {Radio262678.class}, {Radio262676.class}, {Radio251733.class}, {Radio262680.class}, {Radio262870.class}, {Radio262679.class}, {Radio262867.class}, {Radio262874.class}, {Radio263434.class}, {Radio262675.class}, {Radio263442.class}, {Radio263461.class}, {Radio263540.class}, {Radio263444.class}, {Radio262869.class}, {Radio263616.class}, {Radio263439.class}, {Radio263608.class}, {Radio262875.class}, {Radio263560.class}, {Shoutcastradio_1607274185_9bc5a4c078.class}, {Radio263468.class}, {Shoutcastradio_1606042702_8b4025bc76.class}, {Shoutcastradio_1607943263_8b20a4e8f7.class}, {Radio263620.class}, {Radio263440.class}, {Radio263445.class}, {Shoutcastradio_1626513381_e6d6f5e91e.class}, {Shoutcastradio_1607614382_1ebd4841ca.class}, {Radio263610.class}, {Shoutcastradio_1607609438_3876d4f317.class}, {Radio263538.class}, {Shoutcastradio_1628545175_ce1a42fd82.class}, {Shoutcastradio_1608587098_e4e4318c3e.class}, {Shoutcastradio_1628595232_c38802ee29.class}, {Radio263615.class}, {Shoutcastradio_1607187929_4bb0a66d7e.class}, {Shoutcastradio_1608032455_fd182cf520.class}, {Shoutcastradio_1627142155_763fcc8680.class}, {Shoutcastradio_1628601832_171ce0fbc2.class}, {Shoutcastradio_1627134769_d26b15bc22.class}, {Shoutcastradio_1607192060_06327d8df5.class}, {Shoutcastradio_1607614719_f590986c64.class}, {Shoutcastradio_1628605003_dfdbc23acd.class}, {Shoutcastradio_1628592295_d6cb19839b.class}, {Radio263607.class}, {Shoutcastradio_1628591633_1eef782af1.class}, {Shoutcastradio_1607942833_fde8b5a95c.class}, {Shoutcastradio_1608663249_ac58150f56.class}, {Shoutcastradio_1588248484_666342c542.class}, {Shoutcastradio_1628598251_50e38b5dfc.class}, {Shoutcastradio_1628596567_361f44350b.class}, {Shoutcastradio_1608746446_e9fc91fd4d.class}, {Shoutcastradio_1628602593_cc5d3f56bc.class}, {Shoutcastradio_1628604092_af67e01b5a.class}, {Shoutcastradio_1627155748_c05edcf05c.class}, {Shoutcastradio_1627155374_03e8c6432f.class}, {Shoutcastradio_1607610125_8e909a6752.class}, {Shoutcastradio_1628593601_86fc9d15be.class}, {Shoutcastradio_1628594410_8d5de715b6.class}, {Shoutcastradio_1608033043_044e021a5d.class}, {Shoutcastradio_1627137094_524f674224.class}, {Shoutcastradio_1628599332_c7edffbac9.class}, {Shoutcastradio_1628598438_95614c9d4b.class}, {Shoutcastradio_1628592000_0c16a29e3b.class}, {Shoutcastradio_1628604830_75d3e3a8a6.class}, {Shoutcastradio_1628604320_640a567350.class}, {Shoutcastradio_1628597145_8c285ea57e.class}, {Shoutcastradio_1628603724_c8b7ac05e0.class}});
	}

	private final Class<? extends MivorioActivity> stationClass;
	private UiHost host;
	private Activity home;
	/**
	 * Kept so that tests can recreate, stop or destroy the screen. Tests that reopen the screen
	 * also replace station.
	 */
	private ActivityController<? extends Activity> controller;
	private MivorioActivity station;

	public UiStationTest(Class<? extends MivorioActivity> stationClass)
	{
		this.stationClass = stationClass;
	}

	@Before
	public void openStation() throws Exception
	{
		// A new UiHost for each test starts a server and creates new AudioService and
		// AudioCacheService instances, so no state carries over between tests.
		host = new UiHost();
		home = host.launch().get();
		controller = host.openStation(home, stationClass);
		station = (MivorioActivity)controller.get();
	}

	@After
	public void closeStation()
	{
		// host stays null when the UiHost constructor threw. Closing it then would throw a
		// NullPointerException over the setup error.
		if (host != null)
		{
			host.close();
		}
	}

	private String string(String name)
	{
		// Per-station names are built at run time, so the id is looked up by name. getIdentifier
		// gives 0 for a missing name, and getString then throws.
		return station.getString(station.getResources().getIdentifier(name, "string", station.getPackageName()));
	}

	private String[] array(String suffix)
	{
		// The resource name is the simple name plus the suffix; for example, Radio263463 with
		// _track_titles looks up the array Radio263463_track_titles.
		return station.getResources().getStringArray(station.getResources().getIdentifier(
				stationClass.getSimpleName() + suffix, "array", station.getPackageName()));
	}

	private View row(int position) throws Exception
	{
		RecyclerView list = (RecyclerView)station.findViewById(R.id.recycler);
		// Scrolling and idling lay out the row at position. Without them, a row off screen has no
		// view holder and this line gets null.
		list.scrollToPosition(position);
		host.idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int viewId) throws Exception
	{
		station.findViewById(viewId).performClick();
		host.idle();
	}

	private void menu(int itemId) throws Exception
	{
		// Goes through the Activity's options-item handler; idling then runs whatever the item
		// started.
		shadowOf(station).clickMenuItem(itemId);
		host.idle();
	}

	/** The items a row's long press puts in the screen's context menu. */
	private ContextMenu contextMenu(int position) throws Exception
	{
		// ContextMenuBuilder is a hidden platform class, so it is built by reflection. It collects
		// the items the row's long press would add, without showing the menu dialog that
		// chooseFromContextMenu goes through.
		ContextMenu menu = (ContextMenu)Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(station);
		row(position).createContextMenu(menu);
		return menu;
	}

	private static MenuItem inGroup(ContextMenu menu, int group)
	{
		// Returns the first item in the group, or null when the group has none.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The title of the row marked as the current track. */
	private String currentRowTitle() throws Exception
	{
		// Each row is reached through row(), which scrolls it into view first. Returns null when
		// no row shows now_playing.
		for (int i = 0; i < array("_track_titles").length; i++)
		{
			if (row(i).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE)
			{
				return ((TextView)row(i).findViewById(R.id.title)).getText().toString();
			}
		}
		return null;
	}

	private int assetIndex()
	{
		// Index of the first row whose type is asset, or -1 when the station has none; row(-1)
		// would then fail.
		return Arrays.asList(array("_track_types")).indexOf("asset");
	}

	@Test
	public void h1_homeListsTheStationAndUpNavigationReturnsToIt() throws Exception
	{
		// The station's title must be among the home screen's visible texts, so the station can be
		// found there.
		assertTrue(UiHost.texts(home).contains(string(stationClass.getSimpleName() + "_activity_title")));
		assertEquals(stationClass, station.getClass());

		// android.R.id.home is the action bar's Up item. It must start HomeActivity with CLEAR_TOP
		// and finish the station.
		shadowOf(station).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(station).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(station.isFinishing());
	}

	@Test
	public void s1_openShowsTitleTracksAndControls() throws Exception
	{
		assertEquals(string(stationClass.getSimpleName() + "_activity_title"), station.getSupportActionBar().getTitle().toString());
		String[] titles = array("_track_titles");
		RecyclerView list = (RecyclerView)station.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView)row(i).findViewById(R.id.title)).getText().toString());
		}
		// The controls are inflated from radio_controls and drawn in the toolbar theme's colours.
		assertTrue(station.findViewById(R.id.music_controls) instanceof LinearLayout);
		// The expected colour is the text colour of the station's context themed with its
		// toolbar_theme attribute.
		int tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(station, ThemeUtils.getThemeResId(station, R.attr.toolbar_theme)));
		assertEquals(tint, ((TextView)station.findViewById(R.id.track_title)).getCurrentTextColor());
		assertEquals(View.GONE, station.findViewById(R.id.contentAdLayout).getVisibility());
	}

	@Test
	public void s2_tapOnARowPlaysItAndTheScreenFollows() throws Exception
	{
		int index = assetIndex();
		// The tap goes to the bound AudioService; idling runs the service commands it started.
		row(index).performClick();
		host.idle();

		AudioService service = host.audio.get();
		assertTrue(service.isPlaying());
		assertEquals(array("_track_titles")[index], service.getCurrentItem().title);
		// While playing, only pause shows and play is hidden.
		assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
		assertEquals(service.getNowPlayingText(), ((TextView)station.findViewById(R.id.track_title)).getText().toString());
		// The last foreground notification is set only once the service has gone to the foreground
		// for playback.
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// An error the service reports shows in place of the title.
		android.support.v4.content.LocalBroadcastManager.getInstance(station).sendBroadcast(
				new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "stream lost"));
		// Local broadcasts are delivered through the main looper, so the title changes only after
		// idling.
		host.idle();
		assertEquals("stream lost", ((TextView)station.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void s2_aDownloadedTrackStaysCachedOffline() throws Exception
	{
		// A track is downloaded to the cache; offline, the cache pass that runs when the screen
		// binds the cache service again keeps it, as its file is on disk.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		String uri = array("_track_files")[assetIndex()];
		AudioCacheService cache = host.cache.get();
		cache.download(uri, true, false, null);
		Intent download;
		// Takes started Intents one by one until one names FileDownloader, which is why the body
		// is empty. If none does, getNextStartedService returns null and the loop throws.
		while (!(download = shadowOf(host.app).getNextStartedService()).getComponent().getClassName().equals(FileDownloader.class.getName()))
		{
		}
		// The target path comes from the Intent's extra. Creating an empty file there puts the
		// download on disk.
		File file = new File(download.getStringExtra(AudioCacheService.PARAM_TO_PATH));
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The download Intent is reused with its component cleared and the downloaded action set,
		// so the broadcast carries the same extras as the request.
		android.support.v4.content.LocalBroadcastManager.getInstance(station).sendBroadcast(new Intent(download)
				.setComponent(null).setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADED"));
		host.idle();
		assertTrue(cache.isCached(uri));

		// A null active network makes the device read as offline.
		shadowOf((android.net.ConnectivityManager)station.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTask work waits in the paused executor until runAll, which comes after the
		// restart's binds have been idled.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Stopping and starting the screen makes it bind the cache service again, which starts the
		// cache pass.
		controller.stop().start();
		host.idle();
		executor.runAll();
		host.idle();
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void s3_pauseStopNextPreviousAndSeek() throws Exception
	{
		AudioService service = host.audio.get();
		row(0).performClick();
		host.idle();

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());

		// From row 0, next moves to index 1 and prev back to 0, so the test needs a station with
		// at least two rows.
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		row(assetIndex()).performClick();
		host.idle();
		SeekBar seekBar = (SeekBar)station.findViewById(R.id.seekbar);
		// Moves the bar to half its max. The listener's stop-tracking call, which does the seek,
		// is made by hand.
		seekBar.setProgress(seekBar.getMax() / 2);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		host.idle();
		// UiHost makes every source a 60 000 ms track, so the position must land within 1000 ms of
		// 30 000.
		assertEquals(service.getDuration() / 2, service.getPosition(), 1000);

		click(R.id.stop);
		assertTrue(service.isStopped());
		// Stop sets the elapsed time back to 0:00.
		assertEquals("0:00", ((TextView)station.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void s3_aPauseNeverLeavesTheElapsedTimeHidden() throws Exception
	{
		row(assetIndex()).performClick();
		host.idle();
		// A screen that blinks the time while playing is paused in the blink's hidden phase.
		View time = station.findViewById(R.id.time_current);
		// At most four 500 ms steps (2 s in all), ending as soon as the time is hidden. A screen
		// that never hides it runs all four and is paused while the time is shown.
		for (int i = 0; i < 4 && time.getVisibility() == View.VISIBLE; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		click(R.id.pause);
		boolean shown = time.getVisibility() == View.VISIBLE;
		// After the pause, the time must show within two more 500 ms steps, so a blink left in its
		// hidden phase fails the test.
		for (int i = 0; i < 2 && !shown; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			shown = time.getVisibility() == View.VISIBLE;
		}
		assertTrue(shown);
	}

	@Test
	public void s4_shuffleAndRepeatModesAreSetToldAndKept() throws Exception
	{
		row(0).performClick();
		host.idle();
		AudioService service = host.audio.get();

		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// The indicators go on from the current modes.
		click(R.id.indicator_repeat);
		// From ALL_TRACKS, one tap turns repeat off and the next one repeats the current song. The
		// shuffle tap turns SHUFFLE off.
		assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(station.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// The modes are stored for the next start.
		android.content.SharedPreferences prefs = station.getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
		// Prefs are read after destroy. After the taps above, repeat must be ONE_TRACK and the
		// playlist mode SEQUENTIAL.
		controller.pause().stop().destroy();
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void s5_shareFromMenuAndRow_withTheErrorToasts() throws Exception
	{
		menu(R.id.share);
		Intent share = shadowOf(station).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The menu share text starts with listening_to formatted with the title of the row marked
		// as current.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(station.getString(R.string.listening_to, currentRowTitle())));

		int index = assetIndex();
		// Takes the first group-4 item of the asset row's context menu. The Intent it starts must
		// carry exactly that row's title.
		station.onContextItemSelected(inGroup(contextMenu(index), 4));
		share = shadowOf(station).getNextStartedActivity();
		assertEquals(station.getString(R.string.listening_to, array("_track_titles")[index]),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// A share whose track is gone from the list is refused with a toast.
		RoboMenuItem missing = new RoboMenuItem(99);
		missing.setGroupId(4);
		station.onContextItemSelected(missing);
		assertEquals(station.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void s6_gotoCurrentTrackTellsThereIsNone() throws Exception
	{
		// On a new screen nothing has played yet, so this toasts no_current_track.
		menu(R.id.goto_current_track);
		assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void s7_refreshExpandsThroughThePlaylistManagerAndTheNextStartLoadsIt() throws Exception
	{
		File saved = new File(station.getFilesDir(), stationClass.getSimpleName() + "_playlist.json");
		// The saved file is deleted first, so its existence after the refresh shows the refresh
		// wrote it.
		saved.delete();
		menu(R.id.refresh);
		assertTrue(saved.exists());
		assertEquals(array("_track_titles").length, ((RecyclerView)station.findViewById(R.id.recycler)).getAdapter().getItemCount());

		controller.pause().stop().destroy();
		long savedAt = saved.lastModified();
		// Reopening from home must load the list again with the stored status SAVED, and the file
		// must be no older than before.
		station = (MivorioActivity)host.openStation(home, stationClass).get();
		assertEquals(array("_track_titles").length, ((RecyclerView)station.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, readStatus());
		assertTrue(saved.lastModified() >= savedAt);
	}

	@Test
	public void s7_aRefreshKeepsTheChosenRepeatMode() throws Exception
	{
		row(0).performClick();
		host.idle();
		menu(R.id.repeat_mode_all);
		menu(R.id.refresh);
		// The service keeps ALL_TRACKS through the refresh.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
		// The screen's own list has it too: the indicator goes on from "all" to off.
		click(R.id.indicator_repeat);
		assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	private PlaylistStatus readStatus() throws Exception
	{
		// The manager class is the station's full name with _PlaylistManager appended.
		Class<?> manager = Class.forName(stationClass.getName() + "_PlaylistManager");
		// The managers name their stored-status reader differently (readStatus, getStatus ...):
		// it is the static PlaylistStatus method taking a ContextWrapper.
		for (java.lang.reflect.Method readStatus : manager.getDeclaredMethods())
		{
			// The first method in getDeclaredMethods order that has this shape is used; that order
			// is unspecified, so a class with two such methods could match either one.
			if (readStatus.getReturnType() == PlaylistStatus.class && java.lang.reflect.Modifier.isStatic(readStatus.getModifiers())
					&& Arrays.equals(readStatus.getParameterTypes(), new Class<?>[]{android.content.ContextWrapper.class}))
			{
				// setAccessible lets a private reader be called.
				readStatus.setAccessible(true);
				// The receiver is null because the method is static. The station is passed as its
				// ContextWrapper argument.
				return (PlaylistStatus)readStatus.invoke(null, station);
			}
		}
		throw new NoSuchMethodException(manager.getName() + ": no stored-status reader");
	}

	@Test
	public void s8_trackInfoShowsTheStreamsStatusAndTheAssetsTags() throws Exception
	{
		// Track info for the first row of type stream. The text must contain the online status and
		// the bitrate string formatted with 32.
		UiHost.chooseFromContextMenu(row(Arrays.asList(array("_track_types")).indexOf("stream")), R.string.audio_context_menu_track_info);
		View info = UiHost.awaitTrackInfo();
		String status = UiHost.shownText(info, R.id.shoutcast_text);
		assertTrue(status, status.contains(station.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(station.getString(R.string.metadata_bitrate, 32)));
		String title = UiHost.shownText(info, R.id.title_text);
		assertTrue(title, title.contains("Mivorio Stand-in - Sample Track"));
		// Back closes it. Robolectric prepares a managed dialog only when it builds it (Android: on
		// every show), so the closed one is dropped for the next show to be prepared.
		ShadowDialog.getLatestDialog().cancel();
		// Drops the dialog that was just cancelled, found by the id it was last shown with.
		station.removeDialog(shadowOf(station).getLastShownDialogId());

		UiHost.chooseFromContextMenu(row(assetIndex()), R.string.audio_context_menu_track_info);
		info = UiHost.awaitTrackInfo();
		// The asset's tags, which are the same ones TrackInfoTest checks.
		assertEquals("Mivorio Stand-in", UiHost.shownText(info, R.id.artist_text));
		assertEquals("Loopback Sessions", UiHost.shownText(info, R.id.album_text));
		assertEquals("2021", UiHost.shownText(info, R.id.year_text));
	}

	@Test
	public void s10_rotationKeepsTheNowPlayingTextAndTheList() throws Exception
	{
		row(assetIndex()).performClick();
		host.idle();
		String title = ((TextView)station.findViewById(R.id.track_title)).getText().toString();

		// recreate builds a new Activity instance, so station is fetched from the controller
		// again.
		controller.recreate();
		host.idle();
		station = (MivorioActivity)controller.get();
		assertEquals(title, ((TextView)station.findViewById(R.id.track_title)).getText().toString());
		assertEquals(array("_track_titles").length, ((RecyclerView)station.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Playback goes on through the rotation, so pause still shows.
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void s10_aTrackAutoPlayedAtLaunchIsNotReplayedOnRotation() throws Exception
	{
		// The first screen is destroyed, so the one opened with AutoPlayTrack is the only one
		// running.
		controller.pause().stop().destroy();
		// AutoPlayTrack carries the asset's index. Opening the screen plays that track, and stop
		// then halts it.
		controller = host.open(new Intent(home, stationClass).putExtra("AutoPlayTrack", assetIndex()));
		station = (MivorioActivity)controller.get();
		click(R.id.stop);
		assertTrue(host.audio.get().isStopped());

		controller.recreate();
		host.idle();
		// After the recreate, the service must still be stopped, so the launch's auto-play is not
		// run a second time.
		assertTrue(host.audio.get().isStopped());
	}
}
