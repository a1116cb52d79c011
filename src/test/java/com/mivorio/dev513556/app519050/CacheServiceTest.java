/*
 * Each test drives the cache service by sending intents through startCommand. It takes each
 * service the cache started from Robolectric's record of started services and runs that service's
 * onHandleIntent directly on the test thread. Then it idles the main looper so that local
 * broadcasts reach the receiver. setUp starts the file server, registers the receiver, drops any
 * held cache and loads the cache file before clearing the collected broadcasts. tearDown destroys
 * whichever service instance is current.
 */
package com.mivorio.dev513556.app519050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AudioCacheService's DOWNLOAD, DELETE and cancel, a failed download, and its cache file,
 * with FileDownloader fetching from the stand-in server. Robolectric only records started
 * services, so each one the cache starts is run here from the intent it was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Action and extra names are built from this prefix as plain strings, e.g. PREFIX +
	 * "extra.FROM_URI".
	 */
	private static final String PREFIX = "com.mivorio.dev513556.app519050.";

	private Application app;
	private StandInStreamServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	/**
	 * Every received intent is kept in arrival order. broadcast() returns the first one with an
	 * action, and count() counts them.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StandInStreamServer.start(app);
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_LOADED);
		filter.addAction(AudioCacheService.BROADCAST_SAVED);
		filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
		// A filter must list every category an intent carries, so without DEFAULT the broadcasts
		// that carry it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Clears the cache held for this file name, so that switchCache goes through
		// AudioCacheLoader. startCache asserts that the loader was started.
		AudioCacheService.putCache("audio_cache.dat", null);
		startCache();
		// Drops the LOADED broadcast from setup so that later checks only see broadcasts made by
		// the test.
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	/** Creates the service and switches it to the shared cache file, as a station does on bind. */
	private void startCache() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		cache.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
	}

	private Intent download(String uri, PendingIntent autoplay) {
		Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null);
		intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
		// Flags 0 and start id 1. The service answers by starting FileDownloader, whose intent is
		// returned here but not run.
		controller.withIntent(intent).startCommand(0, 1);
		return nextStarted(FileDownloader.class);
	}

	private Intent nextStarted(Class<?> type) {
		// Each call removes one recorded intent, so calls must follow the order in which the
		// services were started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the IntentService the cache started last with its intent, then delivers the broadcasts. */
	private <S extends Service> S run(Class<S> type) {
		return run(type, nextStarted(type));
	}

	private <S extends Service> S run(Class<S> type, Intent intent) {
		S service = Robolectric.buildService(type, intent).create().get();
		try {
			// onHandleIntent is protected, so it is called by reflection, synchronously.
			// getDeclaredMethod finds it only if type itself declares it.
			type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Posted work and local broadcasts are delivered only when the main looper is idled, so
		// this must come before any assertion on broadcasts.
		idle();
		return service;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent broadcast(String action) {
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : broadcasts) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private File serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, e.g. 300000 bytes from
		// Random(300000).
		new Random(size).nextBytes(data);
		File file = new File(server.filesDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void downloadCachesTheFileAutoplaysSavesLoadsAndDeletes() throws Exception {
		File served = serve("song.mp3", 300000);
		String uri = server.fileUrl("song.mp3");
		Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
		PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);

		run(FileDownloader.class, download(uri, autoplay));

		Intent downloaded = broadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		assertNotNull(downloaded);
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.PARAM_FROM_URI));
		String path = downloaded.getStringExtra(AudioCacheService.PARAM_TO_PATH);
		assertEquals(cache.getPath(uri), path);
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertEquals(path, cache.getCachePath(cache.getCacheItem(uri).fileName));
		// The AUTOPLAY PendingIntent went to the audio service.
		assertEquals(PREFIX + "audio.action.PLAY", nextStarted(AudioService.class).getAction());

		// The finished download saves the cache file; a new service instance loads it back.
		run(AudioCacheSaver.class);
		assertNotNull(broadcast(AudioCacheService.BROADCAST_SAVED));
		// The cache file is looked for in the app's private files directory.
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		controller.destroy();
		AudioCacheService.putCache("audio_cache.dat", null);
		// A fresh instance with no cache held must load the saved file, which sends LOADED.
		startCache();
		assertNotNull(broadcast(AudioCacheService.BROADCAST_LOADED));
		assertTrue(cache.isCached(uri));
		assertEquals(path, cache.getPath(uri));

		// A DOWNLOAD of the cached track is answered at once; no download notification stays up.
		Intent again = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		controller.withIntent(again.putExtra(PREFIX + "extra.FROM_URI", uri)).startCommand(0, 3);
		// startId 3 follows the earlier starts. Because the track is already cached, no foreground
		// notification is posted.
		assertNull(shadowOf(cache).getLastForegroundNotification());

		// DELETE removes the file off the main thread and reports DELETED.
		Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra(PREFIX + "extra.FROM_URI", uri);
		controller.withIntent(delete).startCommand(0, 2);
		// Deletion runs on another thread, so this loop idles the main looper every 5 ms for up to
		// 5 s until DELETED arrives.
		for (long end = System.currentTimeMillis() + 5000; broadcast(AudioCacheService.BROADCAST_DELETED) == null
				&& System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
		}
		assertEquals(path, broadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.PARAM_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void cancelStopsTheDownloadAndAFailedOneReportsError() throws Exception {
		// 32 << 20 is 32 MiB, large enough for the download to still be running when the cancel
		// arrives.
		serve("long.mp3", 32 << 20);
		final String uri = server.fileUrl("long.mp3");
		Intent request = download(uri, null);
		// The download runs on the downloader's own worker thread; the cancel comes in on the main
		// thread while it runs, and the system then destroys the stopped service.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// This instance is driven through startCommand, not run(), because run() would block until
		// the whole file had downloaded. The IntentService hands the intent to its own worker
		// thread.
		downloader.startCommand(0, 1);
		// Spins for up to 5 s until progressCallback is set, that is, until the transfer has
		// begun.
		for (long end = System.currentTimeMillis() + 5000; downloader.get().progressCallback == null
				&& System.currentTimeMillis() < end; ) {
			Thread.onSpinWait();
		}
		cache.cancelDownload(uri);
		// cancelDownload sends the cancel by starting FileDownloader again with the CANCEL action.
		Intent cancel = nextStarted(FileDownloader.class);
		assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel goes to the instance that is already running, and then that instance is
		// destroyed as the system would do.
		downloader.withIntent(cancel).startCommand(0, 2).destroy();
		for (long end = System.currentTimeMillis() + 10000; count(PREFIX + "FileDownloader.broadcast.CANCELLED") < 2
				&& System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
		}
		assertEquals(2, count(PREFIX + "FileDownloader.broadcast.CANCELLED"));
		// The saver is only checked as started here, not run.
		nextStarted(AudioCacheSaver.class);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(cache.isCached(uri));

		// missing.mp3 is never written into the server's directory, so the server answers 404.
		String missing = server.fileUrl("missing.mp3");
		run(FileDownloader.class, download(missing, null));
		Intent error = broadcast(AudioCacheService.BROADCAST_ERROR);
		assertNotNull(error);
		assertTrue(error.getStringExtra(AudioCacheService.PARAM_ERROR_MESSAGE).contains("404"));
		assertEquals(missing, error.getStringExtra(AudioCacheService.PARAM_FILE));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
		assertFalse(new File(cache.getPath(missing)).exists());
		// The list holds every broadcast since setUp, so this also shows that the cancelled
		// download reported no DOWNLOADED.
		assertTrue(broadcast(AudioCacheService.BROADCAST_DOWNLOADED) == null);
	}
}
