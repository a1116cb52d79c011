/*
 * Forwards stream info for one AudioItem to the activity's static handleStreamInfo. On download
 * status -3 or -1 it keeps the returned HTML in the activity's lastBadHtml; all other statuses are
 * ignored.
 */
package com.mivorio.dev513556.app519050;

import com.mivorio.dev513556.app519050.StreamInfoTask.DownloadListener;

final class TrackDownloadListener implements DownloadListener {

	final Shoutcastradio_1628604092_af67e01b5a activity;

	final AudioItem item;

	TrackDownloadListener(Shoutcastradio_1628604092_af67e01b5a caller, AudioItem item) {
		this.activity = caller;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Shoutcastradio_1628604092_af67e01b5a.handleStreamInfo(activity, item, info);
	}

	@Override
	public final void onDownloadStatus(String html, int status) {
		if (status == -3 || status == -1) {
			activity.lastBadHtml = html;
		}
	}
}
