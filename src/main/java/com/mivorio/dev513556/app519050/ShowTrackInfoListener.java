/*
 * Relays a stream-info download's result to the owner: a success shows track info for the held
 * item. Only the bad-HTML and unreadable error codes store the received text in the owner's
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1628592295_d6cb19839b owner;
	final AudioItem item;

	ShowTrackInfoListener(final Shoutcastradio_1628592295_d6cb19839b owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_UNREADABLE) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
