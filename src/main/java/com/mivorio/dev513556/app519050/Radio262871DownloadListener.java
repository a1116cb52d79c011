/*
 * Sends the StreamInfo for the AudioItem held in posItem to Radio262871.showTrackInfo. On error
 * only codes -3 and -1 keep the text in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Radio262871DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio262871 outer;
	final AudioItem posItem;
	
	Radio262871DownloadListener(Radio262871 outer, AudioItem item) {
		this.outer = outer;
		posItem=item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(posItem, streamInfo);
	}
	
	@Override
	public final void onError(String result, int error) {
		if ((error == -3) || (error == -1)) {
			outer.lastBadHtml = result;
		}
	}
}
