/*
 * Listener for one item: a stream-info result goes straight to the owner's track-info dialog, and
 * on error only the HTML from bad or unreadable responses is kept.
 */
package com.mivorio.dev513556.app519050;

final class ShoutcastTrackListener
		implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1628604830_75d3e3a8a6 owner;
	final AudioItem item;

	ShoutcastTrackListener(Shoutcastradio_1628604830_75d3e3a8a6 owner, AudioItem _item) {
		super();
		this.owner = owner;
		this.item = _item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Other error codes leave lastFetchedHtml untouched, so it can still hold HTML from an
		// earlier failure.
		if (errorCode == StreamInfoTask.ERROR_BAD_HTML || errorCode == StreamInfoTask.ERROR_UNREADABLE) {
			owner.lastFetchedHtml = html;
		}
	}
}
