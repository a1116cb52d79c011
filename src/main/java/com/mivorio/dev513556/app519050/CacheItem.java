package com.mivorio.dev513556.app519050;

/**
 * One record of the audio cache: the track's URI, the name of its file in the cache directory,
 * whether that file is stored, and the track's cache or play state.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String uri;
	public String fileName;
	public boolean cached;
	public CacheState state;
	public int progress;

	public CacheItem(String uri)
	{
		this.uri = uri;
		fileName = "";
		state = CacheState.NONE;
	}

	CacheItem(CacheItem other)
	{
		uri = other.uri;
		fileName = other.fileName;
		cached = other.cached;
		state = other.state;
		progress = other.progress;
	}

	/**
	 * A fresh record that belongs to no map, returned where no record exists.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
