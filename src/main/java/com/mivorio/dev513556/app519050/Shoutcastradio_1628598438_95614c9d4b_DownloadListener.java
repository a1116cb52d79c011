/*
 * Forwards one audio item's downloaded stream info to the outer activity's showStreamInfo, and
 * keeps the error text in lastBadHtml for two error codes.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628598438_95614c9d4b_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628598438_95614c9d4b outer;
    final AudioItem item;

    Shoutcastradio_1628598438_95614c9d4b_DownloadListener(final Shoutcastradio_1628598438_95614c9d4b outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onError(final String error, final int code) {
        // Only -3 and -1 are kept; other codes do nothing.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = error;
		}
	}

    @Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showStreamInfo(this.item, streamInfo);
	}
}
