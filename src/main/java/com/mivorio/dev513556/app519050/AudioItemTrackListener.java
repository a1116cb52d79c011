/*
 * Passes the outcome of a stream-info download for one audio item to the radio: success shows that
 * item's track info, and a bad-HTML or unreadable error stores the URL in lastBadUrl.
 */
package com.mivorio.dev513556.app519050;

final class AudioItemTrackListener implements StreamInfoTask.DownloadListener {
    AudioItemTrackListener(Radio263607 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
	    radio.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(final String itemUrl, final int errorType) {
	// Any other error type is ignored, so lastBadUrl keeps its earlier value.
	if (errorType == StreamInfoTask.ERROR_BAD_HTML ||
		errorType == StreamInfoTask.ERROR_UNREADABLE) {
	    radio.lastBadUrl = itemUrl;
	}
    }
    
    private final Radio263607 radio;
    private final AudioItem item;
}
