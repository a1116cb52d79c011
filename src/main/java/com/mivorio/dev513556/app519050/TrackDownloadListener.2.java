package com.mivorio.dev513556.app519050;

/**
 * Passes stream info for one item to the radio screen.
 */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio262678 radio;
    final AudioItem item;
    
    TrackDownloadListener(Radio262678 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
    }
    
    @Override
	public final void onError(String html, int errorCode) {
    	// Only error codes -3 and -1 keep the returned html. Other codes are ignored.
    	if ((errorCode == -3) || (errorCode == -1)) {
    		radio.lastBadHtml = html;
    	}
	}
}
