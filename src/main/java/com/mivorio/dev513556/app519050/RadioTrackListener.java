package com.mivorio.dev513556.app519050;

final class RadioTrackListener implements StreamInfoDownloader.DownloadListener {
	
	final Radio262679 radio;
	final AudioItem item;
	
	RadioTrackListener(Radio262679 radioService, AudioItem item) {
		this.radio = radioService;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(StreamInfo streamInfo) {
		// Hands the downloaded stream info for this item to radio.
		radio.sharedAudioItemChanged(item, streamInfo);
	}
	
    @Override
    public final void onStatus(String html, int status) {
    	// Keep the response for the failure statuses -3 and -1
    	if (status == -3 || status == -1) {
    		// Only these two statuses replace lastBadHtml; all other statuses leave the earlier
    		// value in place.
    		radio.lastBadHtml = html;
    	}
    }
}
