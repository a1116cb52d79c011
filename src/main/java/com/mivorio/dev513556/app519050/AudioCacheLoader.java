/*
 * Runs on the IntentService worker thread: reads one saved cache file into a fresh map, registers
 * that map through AudioCacheService.putCache before LOADED is sent, and reports every outcome by
 * a local broadcast.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is handed
 * back unchanged.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.PARAM_FILENAME);
		String action;
		// A missing file name is reported as FILE_NOT_FOUND, like a missing file.
		File file = fileName != null ? getFileStreamPath(fileName) : null;
		if (file == null || !file.exists())
		{
			action = "com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				// The map is registered only after a full read, so a failed read registers
				// nothing.
				AudioCacheService.putCache(fileName, load(file));
				action = "com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.LOADED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				e.printStackTrace();
				action = "com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.PARAM_FILENAME, fileName);
		broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	static AudioCacheMap load(File file) throws IOException
	{
		// No removal listener, so records beyond the default size are trimmed during readFrom and
		// their files deleted unreported.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			cache.readFrom(in);
		}
		finally
		{
			// Closed in finally, so a failed read still releases the file.
			in.close();
		}
		return cache;
	}
}
