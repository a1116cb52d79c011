/*
 * Relays a StreamInfoTask's results to the activity: stream info goes to
 * setTrackInfoForClassicSection with the item fixed at construction; errors may record text in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607192060_06327d8df5_DownloadListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1607192060_06327d8df5 outer;
	final AudioItem item;
	
	Shoutcastradio_1607192060_06327d8df5_DownloadListener(final Shoutcastradio_1607192060_06327d8df5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.outer.setTrackInfoForClassicSection(this.item, streamInfo);
	}
	
	/**
	 * Only codes -3 and -1 store the HTML. Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Each match overwrites earlier text; success here never clears it.
		if (n == -3 || n == -1) {
			this.outer.lastBadHtml = lastBadHtml;
		}
	}
}
