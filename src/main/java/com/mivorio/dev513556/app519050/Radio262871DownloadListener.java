package com.mivorio.dev513556.app519050;

/**
 * Listener for the stream info download of one captured item.
 */
final class Radio262871DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio262871 this$0;
	final AudioItem posItem;
	
	Radio262871DownloadListener(Radio262871 this$0, AudioItem item) {
		this.this$0 = this$0;
		posItem=item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this$0.showTrackInfo(posItem, streamInfo);
	}
	
	@Override
	public final void onError(String result, int error) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
		// ignored.
		if ((error == -3) || (error == -1)) {
			this$0.lastBadHtml = result;
		}
	}
}
