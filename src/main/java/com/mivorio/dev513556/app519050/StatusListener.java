package com.mivorio.dev513556.app519050;

/**
 * Told by an AudioCacheMap whenever the state of one of its records changes.
 */
public interface StatusListener
{
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
