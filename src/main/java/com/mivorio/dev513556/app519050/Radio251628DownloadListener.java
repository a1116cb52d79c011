/*
 * Forwards the outcome of a StreamInfoTask for one track to Radio251628. Stream info goes to
 * showTrackInfo with the track, and some errors keep their response text.
 */
package com.mivorio.dev513556.app519050;

final class Radio251628DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio251628 outer;
	final AudioItem item;

	Radio251628DownloadListener(Radio251628 radio251628, AudioItem item) {
		this.outer = radio251628;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 store the response in lastBad7Html; other codes leave it unchanged.
		if (code == -3 || code == -1)
			outer.lastBad7Html = response;
	}
}
