package com.mivorio.dev513556.app519050;

/**
 * Bound to one AudioItem, so a late result is shown against the item it was requested for.
 */
final class StreamInfoListener implements StreamInfoDownloader.DownloadListener {
	final Shoutcastradio_1607274185_9bc5a4c078 outer;
	final AudioItem item;

	StreamInfoListener(final Shoutcastradio_1607274185_9bc5a4c078 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo si) {
		this.outer.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(final String html, final int errCode) {
		//Only error codes -3 and -1 keep the returned text.
		if (errCode == -3 || errCode == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
