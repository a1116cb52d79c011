/*
 * Forwards stream download events for one AudioItem to Radio251629: parsed stream info is shown as
 * track info, and received HTML is kept only for two status codes.
 */
package com.mivorio.dev513556.app519050;

/**
 * Listen for download activity.
 * 
 */
final class Radio251629DownloadListener implements StreamInfoTask.DownloadListener {

	final AudioItem item;
	final Radio251629 outer;
	
	Radio251629DownloadListener(Radio251629 outer_,
								AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onHtmlReceived(String html, int streamInfoStatus) {
		// Only back up suspect HTML
		if (streamInfoStatus == -3 ||
			streamInfoStatus == -1) {
			// Only the latest such page is kept, because each match overwrites the previous one.
			outer.lastBadHtml = html;
		}
	}

}
