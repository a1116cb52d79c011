package com.mivorio.dev513556.app519050;

final class Radio251785$15 implements StreamInfoTask.DownloadListener {
	final Radio251785 outer;
	final AudioItem item;
	Radio251785$15(Radio251785 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo info) {
		Radio251785.access$3100(outer, item, info);
	}
	
	@Override
	public final void onDownloadStatus(String html, int which) {
		// Only codes -3 and -1 store the response body. Other codes keep the previously stored
		// value.
		if (which == -3 || which == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
