package com.mivorio.dev513556.app519050;

// Receives the stream info of an audio item.
final class Shoutcastradio_1628545428_b84b06ca7e_DownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;

    Shoutcastradio_1628545428_b84b06ca7e_DownloadListener(
        Shoutcastradio_1628545428_b84b06ca7e owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
    	owner.showTrackInfoDialog(item, streamInfo);
    }
	
	/**
	 * Only error codes -3 and -1 keep the HTML. Any other error leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int errno) {
		// Keep the HTML that came with these errors
		if ((errno == -3)
				|| (errno == -1)) {
			owner.lastBadHtml = html;
		}
	}

	final Shoutcastradio_1628545428_b84b06ca7e owner;
}
