/*
 * Forwards fetched stream info and its AudioItem to showTrackInfoDialog. On an error with response
 * code -3 or -1 it keeps the message in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev513556.app519050;

final class Radio251687$StreamInfoListener implements StreamInfoTask.DownloadListener {

	Radio251687$StreamInfoListener(Radio251687 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo stream) {

		this.radio.showTrackInfoDialog(this.item, stream);
	}

	@Override
	public final void onError(String errorMessage, int responseCode) {

		if (responseCode == -3 || responseCode == -1) {

			this.radio.lastBadHtml = errorMessage;
		}
	}

	private final Radio251687 radio;
	private final AudioItem item;
}
