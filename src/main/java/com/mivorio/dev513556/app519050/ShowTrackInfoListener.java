package com.mivorio.dev513556.app519050;

/**
 * Receives stream callbacks for one item and forwards them to the owner.
 */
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
	public final void onError(final String lastBadHtml, final int tries) {
		// Only tries values -3 and -1 store the HTML on the owner. Every other error call is
		// ignored.
		if (tries == -3 || tries == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
