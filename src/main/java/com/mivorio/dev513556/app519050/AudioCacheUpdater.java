package com.mivorio.dev513556.app519050;

import android.app.Notification;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file named
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map, or else
 * in the file itself, and saves the file. It broadcasts SAVED or ERROR with the request's extras
 * (so AUTOPLAY and AUTOPLAY_INTENT travel back).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Saver and updater are started with startForegroundService, so each shows the cache channel's
	 * notification while it runs.
	 */
	static void startForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.build();
			service.startForeground(R.id.audio_cache_notification, notification);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.mivorio.dev513556.app519050.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.PATH");
		String action = "com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.SAVED";
		try
		{
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null)
			{
				cache = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			cache.setFileName(key, AudioCacheService.fileNameOf(path));
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(file, cache);
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			action = "com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
