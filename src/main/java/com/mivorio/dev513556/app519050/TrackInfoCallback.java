package com.mivorio.dev513556.app519050;

/**
 * Receives the tags of a file or asset. info is null when the file could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
