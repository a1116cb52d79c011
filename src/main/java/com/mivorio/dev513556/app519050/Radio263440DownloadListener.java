package com.mivorio.dev513556.app519050;

final class Radio263440DownloadListener implements StreamInfoTask.DownloadListener {

	final Radio263440 radio;
	final AudioItem item;

	Radio263440DownloadListener(Radio263440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfoWithStreamInfo(item, streamInfo);
	}

	/**
	 * Other error codes leave radio.lastBadHtml untouched, so it keeps any earlier value; a
	 * successful result never changes it.
	 */
	@Override
	public final void onError(String htmlContent, int error) {
		// Keep the content for these two error codes
		if (error == -3 ||
				error == -1) {
			radio.lastBadHtml = htmlContent;
		}
	}
}
