/*
 * Forwards the stream info fetched for one audio item to the outer activity's showTrackInfo; on an
 * error it keeps the HTML for two codes only.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628592000_0c16a29e3b_DownloadListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1628592000_0c16a29e3b	outer;
	final AudioItem item;

	Shoutcastradio_1628592000_0c16a29e3b_DownloadListener(Shoutcastradio_1628592000_0c16a29e3b arg0, AudioItem item) {
		outer = arg0;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorId)
	{
		// Any other code is dropped and lastBadHtml keeps its old value.
		if (errorId == -3 || errorId == -1) {
			outer.lastBadHtml = html;
		}
	}
}
