/*
 * Passes one AudioItem's StreamInfo to Radio251785.showTrackInfo. On error it stores the text in
 * lastBadHtml only for codes -3 and -1 and drops every other code.
 */
package com.mivorio.dev513556.app519050;

final class Radio251785DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio251785 outer;
	final AudioItem item;
	Radio251785DownloadListener(Radio251785 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int which) {
		if (which == -3 || which == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
