package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (a shipped
 * asset, opened relative to the playlist's audio folder, or the file AudioCacheService cached for
 * it) is copied to the shared Ringtones, Notifications or Alarms folder, added to the media store
 * and handed to RingtoneManager. The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 * The station screens check storage, live streams and telephony before starting it.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev513556.app519050.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	/**
	 * The cache every station switches AudioCacheService to.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService()
	{
		// IntentService uses this name for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean set = false;
		if (item != null && !item.type.isLiveStream())
		{
			try
			{
				set = setSound(item, audioFolder, type);
			}
			catch (IOException | RuntimeException e)
			{
				// A refused media-store entry (SecurityException, IllegalArgumentException) is
				// reported like a failed copy.
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	/**
	 * Returns false when the type is not one of the three RingtoneManager types, the track has no
	 * file to copy, or the media store refuses the entry.
	 */
	private boolean setSound(AudioItem item, String audioFolder, int type) throws IOException
	{
		String directory;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}

		// The copy keeps the name of the file it is made from.
		InputStream in;
		String fileName;
		if (item.isAsset())
		{
			// Assets are opened relative to the playlist's audio folder when one is set.
			String assetPath = item.uri;
			if (audioFolder != null && audioFolder.length() > 0)
			{
				assetPath = audioFolder + "/" + assetPath;
			}
			in = getAssets().open(assetPath);
			fileName = new File(assetPath).getName();
		}
		else
		{
			// Other tracks are copied from the shared cache that AudioCacheService keeps in memory
			// for every station; a track that is not cached there has no file to copy.
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			File cachedFile = cache != null ? cache.getCachedFile(item.uri) : null;
			if (cachedFile == null)
			{
				return false;
			}
			in = new FileInputStream(cachedFile);
			fileName = cachedFile.getName();
		}

		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		if (item.artist != null && item.artist.length() > 0)
		{
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri soundUri;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the media store places the file: the entry is made pending in
				// the shared folder, written through its uri, then published.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				soundUri = resolver.insert(contentUri, values);
				if (soundUri == null)
				{
					return false;
				}
				OutputStream out = resolver.openOutputStream(soundUri);
				if (out == null)
				{
					return false;
				}
				copy(in, out);
				ContentValues published = new ContentValues();
				published.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(soundUri, published, null, null);
			}
			else
			{
				// Before Android 10 the file is copied into the shared folder and its path entered;
				// a copy set before is replaced, so the media store holds one entry per file.
				File folder = Environment.getExternalStoragePublicDirectory(directory);
				folder.mkdirs();
				File file = new File(folder, fileName);
				copy(in, new FileOutputStream(file));
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
				soundUri = resolver.insert(contentUri, values);
				if (soundUri == null)
				{
					return false;
				}
			}
		}
		finally
		{
			in.close();
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * Copies in to out and closes out; in is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}
}
