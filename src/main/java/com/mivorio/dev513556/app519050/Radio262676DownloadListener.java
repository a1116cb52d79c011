/*
 * Forwards the result of a stream info download for one audio item to Radio262676, passing a
 * success to showTrackInfo with that item.
 */
package com.mivorio.dev513556.app519050;

final class Radio262676DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio262676 radio;
	final AudioItem item;

	Radio262676DownloadListener(Radio262676 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		radio.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( String source, int errorCode ) {
		// Only the codes -3 and -1 keep the source text
		if ( errorCode == -3 || errorCode == -1 ) {
			// Replaces any text stored in lastBadHtml by an earlier error.
			radio.lastBadHtml = source;
		}
	}
}
