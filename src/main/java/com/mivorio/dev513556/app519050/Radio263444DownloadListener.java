/*
 * Passes a StreamInfoTask outcome for one captured AudioItem to the radio. A result goes to
 * showTrackInfo with that item, and an error whose responseCode is -3 or -1 saves its html in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Radio263444DownloadListener implements StreamInfoTask.DownloadListener {

	final Radio263444 radio;
	final AudioItem item;

	Radio263444DownloadListener(Radio263444 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1)
			radio.lastBadHtml = html;
	}
}
