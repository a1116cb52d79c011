package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * V1 (and the model side of S7): a station's PlaylistManager driven by the intents its screen
 * sends, checked by its broadcasts, its stored status and the saved file. One row per station.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModelPlaylistManagerTest
{
	private static final String PACKAGE = "com.mivorio.dev513556.app519050.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	private static final long ONE_DAY = 86400000L;

	/** What the test needs of a station: its manager and the statics its screen calls. */
	static final class Station
	{
		final String name;
		final Class<? extends IntentService> manager;
		final Consumer<Playlist> setCurrentPlaylist;
		final Supplier<Playlist> getCurrentPlaylist;
		final Function<ContextWrapper, PlaylistStatus> readStatus;
		final int files, titles, descriptions, types;
		final String key;

		Station(String name, Class<? extends IntentService> manager, Consumer<Playlist> setCurrentPlaylist,
				Supplier<Playlist> getCurrentPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus,
				int files, int titles, int descriptions, int types, String key)
		{
			this.name = name;
			this.manager = manager;
			this.setCurrentPlaylist = setCurrentPlaylist;
			this.getCurrentPlaylist = getCurrentPlaylist;
			this.readStatus = readStatus;
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			this.key = key;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {
			{ new Station("Radio263463", Radio263463_PlaylistManager.class, Radio263463_PlaylistManager::setCurrentPlaylist,
				Radio263463_PlaylistManager::getCurrentPlaylist, Radio263463_PlaylistManager::readStatus,
				R.array.Radio263463_track_files, R.array.Radio263463_track_titles, R.array.Radio263463_track_descriptions,
				R.array.Radio263463_track_types, "Radio263463/radio_playlist_73") },
		});
	}

	private final Station station;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	public ModelPlaylistManagerTest(Station station)
	{
		this.station = station;
	}

	@Before
	public void setUp()
	{
		// The current playlist is static and would outlive the test otherwise.
		station.setCurrentPlaylist.accept(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(broadcast(name));
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		station.setCurrentPlaylist.accept(null);
	}

	@Test
	public void firstStartExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() throws Exception
	{
		// The screen offers a refresh because the station has network tracks.
		assertTrue(Playlist.isExpandable(app, station.types, station.files));

		// First start: no saved file yet.
		run(loadIntent(ONE_DAY));
		assertEquals("NOT_FOUND", assertBroadcasts("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, station.readStatus.apply(app));

		// PLAYLIST_NOT_LOADED makes the screen expand its prototype and save the result.
		station.setCurrentPlaylist.accept(prototype());
		run(expandIntent());
		assertEquals(PACKAGE + station.name, assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, station.readStatus.apply(app));
		Playlist expanded = station.getCurrentPlaylist.get();
		assertStationTracks(expanded);
		assertTrue(playlistFile().isFile());

		// Next start (a new process): the saved file is loaded while it is less than a day old.
		station.setCurrentPlaylist.accept(null);
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, station.readStatus.apply(app));
		Playlist loaded = station.getCurrentPlaylist.get();
		assertTrue(loaded.isSamePlaylist(expanded));
		assertStationTracks(loaded);

		// The screen saves its list again when it stops.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName()));
		assertBroadcasts("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, station.readStatus.apply(app));
	}

	@Test
	public void loadAcceptsOnlyFilesWithinTheMaxAgeAndReportsUnreadableOnes() throws Exception
	{
		station.setCurrentPlaylist.accept(prototype());
		run(expandIntent());
		broadcasts.clear();

		setSavedTimestamp(System.currentTimeMillis() - ONE_DAY - 3600000L);
		run(loadIntent(ONE_DAY));
		assertEquals("STALE", assertBroadcasts("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, station.readStatus.apply(app));

		// A file stamped in the future is not trusted either.
		setSavedTimestamp(System.currentTimeMillis() + 3600000L);
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.STALE, station.readStatus.apply(app));

		// createLoadIntent's max age 0 accepts any age.
		setSavedTimestamp(0L);
		run(loadIntent(0L));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, station.readStatus.apply(app));

		Files.write(playlistFile().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
		run(loadIntent(ONE_DAY));
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.ERROR_LOADING, station.readStatus.apply(app));

		run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_LOADING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveWithoutACurrentPlaylistAndCancelledWorkReportErrors()
	{
		run(expandIntent());
		assertEquals("ERROR_EXPANDING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, station.readStatus.apply(app));

		run(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName()));
		assertBroadcasts("ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, station.readStatus.apply(app));
		assertFalse(playlistFile().exists());

		// CANCEL takes effect at once (onStartCommand), so the queued work that follows on the same
		// service reports itself cancelled and nothing is saved. (A cancelled EXPAND goes on to
		// report ERROR_EXPANDING as well, as every station's manager is written.)
		station.setCurrentPlaylist.accept(prototype());
		runAfterCancel(expandIntent());
		assertEquals("CANCELLED_EXPANDING", assertBroadcasts("ERROR", "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(playlistFile().exists());

		runAfterCancel(loadIntent(ONE_DAY));
		assertEquals("CANCELLED_LOADING", assertBroadcasts("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, station.readStatus.apply(app));
	}

	/** The prototype the station screen hands to its manager before EXPAND. */
	private Playlist prototype()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = station.key;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = PACKAGE + station.name;
		return builder.build();
	}

	/** Every track of the station's arrays, in order; shipped tracks exist in the assets. */
	private void assertStationTracks(Playlist playlist) throws Exception
	{
		String[] files = app.getResources().getStringArray(station.files);
		String[] titles = app.getResources().getStringArray(station.titles);
		assertEquals(files.length, playlist.size());
		for (int i = 0; i < files.length; i++)
		{
			AudioItem item = playlist.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(titles[i], item.title);
			if (item.isAsset())
			{
				InputStream in = app.getAssets().open(playlist.folder + "/" + item.uri);
				assertTrue(in.read() != -1);
				in.close();
			}
			else
			{
				assertTrue(item.uri, item.uri.startsWith("http://127.0.0.1:"));
			}
		}
	}

	private void run(Intent intent)
	{
		Robolectric.buildIntentService(station.manager, intent).create().handleIntent().destroy();
		idle();
	}

	/** CANCEL reaches the service (onStartCommand) before the queued intent is handled. */
	private void runAfterCancel(Intent intent)
	{
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(station.manager, intent).create();
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		controller.handleIntent().destroy();
		idle();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the broadcasts sent since the last check, in order, and returns the first. */
	private Intent assertBroadcasts(String... names)
	{
		List<String> actual = new ArrayList<String>();
		for (Intent broadcast : broadcasts)
		{
			actual.add(broadcast.getAction());
		}
		List<String> expected = new ArrayList<String>();
		for (String name : names)
		{
			expected.add(broadcast(name));
		}
		assertEquals(expected, actual);
		Intent first = broadcasts.isEmpty() ? null : broadcasts.get(0);
		broadcasts.clear();
		return first;
	}

	private void setSavedTimestamp(long timestamp) throws Exception
	{
		JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", timestamp);
		Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Intent loadIntent(long maxAge)
	{
		return intent("LOAD").putExtra(EXTRA + "FILENAME", fileName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expandIntent()
	{
		return intent("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", station.files)
			.putExtra(EXTRA + "TITLES_RES_ID", station.titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", station.descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", station.types)
			.putExtra(EXTRA + "FILENAME", fileName())
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent intent(String action)
	{
		return new Intent(PACKAGE + station.name + ".PlaylistManager.action." + action, null, app, station.manager);
	}

	private String broadcast(String name)
	{
		return PACKAGE + station.name + ".PlaylistManager.broadcast." + name;
	}

	private String fileName()
	{
		return station.name + "_playlist.json";
	}

	private File playlistFile()
	{
		return new File(app.getFilesDir(), fileName());
	}
}
