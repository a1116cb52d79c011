/*
 * Passes stream info results for one AudioItem back to the owner: success shows its track info,
 * and the HTML from a bad-HTML or unreadable error is kept in owner.lastBadHtml, while other
 * errors are ignored.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final Shoutcastradio_1588248484_666342c542 owner;
	final AudioItem item;

	ShowTrackInfoDownloadListener(Shoutcastradio_1588248484_666342c542 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_UNREADABLE)) {
			owner.lastBadHtml = html;
		}
	}
}
