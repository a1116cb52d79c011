/*
 * Forwards stream-info download results to a Radio263445: loaded info is shown for the AudioItem
 * given at construction, and failure html is kept only for some codes.
 */
package com.mivorio.dev513556.app519050;

final class PlaybackCallback implements StreamInfoLoader.DownloadListener {

	final Radio263445 radio;
	
	final AudioItem item;

	PlaybackCallback(Radio263445 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackLoaded(StreamInfo info) {
		radio.showTrackInfo(item, info);

	}
	
	@Override
	public final void onLoadError(String html, int requestCount) {
		// Only the codes -3 and -1 keep the html
		switch (requestCount) {
			case -3:
			case -1:
				// Any other code leaves the stored html as it was.
				radio.lastBadHtml = html;
				break;
		}
	}
	
}
