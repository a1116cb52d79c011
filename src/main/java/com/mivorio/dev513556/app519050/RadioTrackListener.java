/*
 * Stream-info listener for one item: success passes the info to the radio for display.
 */
package com.mivorio.dev513556.app519050;

final class RadioTrackListener implements StreamInfoTask.DownloadListener {
	
	final Radio262679 radio;
	final AudioItem item;
	
	RadioTrackListener(Radio262679 radioService, AudioItem item) {
		this.radio = radioService;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
    @Override
    public final void onError(String html, int status) {
    	// Only bad or unreadable HTML is kept in lastBadHtml; any other error status is ignored.
    	if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_UNREADABLE) {
    		radio.lastBadHtml = html;
    	}
    }
}
