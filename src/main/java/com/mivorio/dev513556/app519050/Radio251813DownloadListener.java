/*
 * Passes stream info for one audio item to the radio's track-info display, and keeps the returned
 * HTML when the failure is a bad-HTML or unreadable error.
 */
package com.mivorio.dev513556.app519050;

final class Radio251813DownloadListener implements StreamInfoTask.DownloadListener {
	
	final Radio251813 radio;
	final AudioItem item;
	
	Radio251813DownloadListener(Radio251813 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int reason) {
		// Any other error reason is ignored and leaves lastBadHtml unchanged.
		if (reason == StreamInfoTask.ERROR_BAD_HTML
				|| reason == StreamInfoTask.ERROR_UNREADABLE) {
			radio.lastBadHtml = html;
		}
	}

}
