package com.mivorio.dev513556.app519050;

/**
 * Marks an object a station screen holds while it waits on a track's information or cache record
 * (AudioCacheService is one). The screens only keep and clear such a reference.
 */
public interface TrackInfoHolder
{
}
