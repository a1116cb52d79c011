package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails. The file is written
 * beside the old one and renamed over it, so a failed write keeps the old file.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheUpdater.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String action = "com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.SAVED";
		if (cache == null)
		{
			action = "com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.ERROR";
		}
		else
		{
			try
			{
				save(getFileStreamPath(fileName), cache);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				action = "com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.PARAM_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	static void save(File file, AudioCacheMap cache) throws IOException
	{
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try
		{
			cache.writeTo(out);
		}
		finally
		{
			out.close();
		}
		if (!temp.renameTo(file))
		{
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}
}
