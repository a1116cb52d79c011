/*
 * Passes a StreamInfoTask's outcome for one track to Radio251730. Stream info goes to
 * showTrackInfo, and some failures keep their response text.
 */
package com.mivorio.dev513556.app519050;

final class Radio251730DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio251730 radio;
	final AudioItem item;

	Radio251730DownloadListener(Radio251730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int loadResult) {
		// Only results -3 and -1 store the response in lastBadHtml; other results leave it
		// unchanged.
		if (loadResult == -3 || loadResult == -1) {
			radio.lastBadHtml = html;
		}

	}

}
