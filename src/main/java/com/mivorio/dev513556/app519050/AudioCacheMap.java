package com.mivorio.dev513556.app519050;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev513556.app519050.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, keyed by track URI, at most maxSize of them. The least recently
 * used record is dropped beyond that, and its stored file is deleted (reported to the
 * removalListener). Every state change is reported to the statusListener. The map is shared
 * between the service's main thread and the saver's worker thread, so every access is
 * synchronized.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String uri, String path, boolean result);
	}

	/**
	 * A map that is never made current; the service replaces it in onCreate.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	RemovalListener removalListener;
	StatusListener statusListener;
	private final int maxSize;
	private String directory;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, RemovalListener removalListener)
	{
		this.maxSize = maxSize;
		this.removalListener = removalListener;
		directory = defaultDirectory();
	}

	/**
	 * Cached tracks go to the app's folder on external storage, so other apps' players (and the
	 * ringtone setter) can read them.
	 */
	static String defaultDirectory()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
		return dir.getAbsolutePath();
	}

	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
			trim();
		}
		return item;
	}

	private void trim()
	{
		while (items.size() > maxSize)
		{
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());
			CacheItem removed = eldest.getValue();
			if (removed.cached && removed.fileName.length() > 0)
			{
				File file = new File(directory, removed.fileName);
				boolean result = !file.exists() || file.delete();
				if (removalListener != null)
				{
					removalListener.onRemoved(removed.uri, file.getAbsolutePath(), result);
				}
			}
		}
	}

	private void changeStatus(String uri, CacheItem item, CacheState status)
	{
		if (item.state != status)
		{
			item.state = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		if (uri != null)
		{
			item(uri).cached = cached;
		}
	}

	public synchronized void setStatus(String uri, CacheState status)
	{
		if (uri != null)
		{
			changeStatus(uri, item(uri), status);
		}
	}

	public synchronized void setOperation(String uri, int operation)
	{
		if (uri != null)
		{
			item(uri).progress = operation;
		}
	}

	public synchronized void setOperationStatus(String uri, int operation, CacheState status)
	{
		if (uri != null)
		{
			CacheItem item = item(uri);
			item.progress = operation;
			changeStatus(uri, item, status);
		}
	}

	public synchronized void setFileName(String uri, String fileName)
	{
		if (uri != null)
		{
			item(uri).fileName = fileName != null ? fileName : "";
		}
	}

	/**
	 * A copy, so the caller can read it while the map changes; CacheItem.empty() when unknown.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized boolean hasItem(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.cached;
	}

	public synchronized CacheState getStatus(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item.state : CacheState.NONE;
	}

	public synchronized String getFileName(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item.fileName : "";
	}

	/**
	 * The full path of the URI's file, or "" when it has no file name yet.
	 */
	public synchronized String getPath(String uri)
	{
		String fileName = getFileName(uri);
		return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
	}

	/**
	 * The stored file of a cached URI, or null when the URI is not cached or its file is gone.
	 */
	public synchronized File getCachedFile(String uri)
	{
		String path = isCached(uri) ? getPath(uri) : "";
		File file = new File(path);
		return path.length() > 0 && file.exists() ? file : null;
	}

	public synchronized String getDirectory()
	{
		return directory;
	}

	/**
	 * A name unique to the URI: its hash, then the name the URL suggests.
	 */
	public String createFileName(String uri)
	{
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	/**
	 * Takes the records of other that this map lacks, and other's stored file where this map has
	 * none for the same URI.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> others = new ArrayList<CacheItem>();
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
			{
				others.add(new CacheItem(item));
			}
		}
		synchronized (this)
		{
			for (CacheItem item : others)
			{
				CacheItem mine = items.get(item.uri);
				if (mine == null)
				{
					items.put(item.uri, item);
				}
				else if (item.cached && !mine.cached)
				{
					mine.cached = true;
					mine.fileName = item.fileName;
					changeStatus(item.uri, mine, item.state);
				}
			}
			trim();
		}
	}

	public synchronized void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(FILE_VERSION);
		out.writeUTF(directory);
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeUTF(item.uri);
			out.writeUTF(item.fileName);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public synchronized void readFrom(DataInputStream in) throws IOException
	{
		if (in.readInt() != FILE_VERSION)
		{
			throw new IOException("Unknown cache file version");
		}
		directory = in.readUTF();
		for (int i = in.readInt(); i > 0; i--)
		{
			CacheItem item = new CacheItem(in.readUTF());
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			items.put(item.uri, item);
		}
		trim();
	}
}
