package com.mivorio.dev513556.app519050;

/**
 * Passes stream info for item to the owner and keeps the failure page for some url types.
 */
final class Shoutcastradio_1627133114_984a384f76_DownloadListener implements StreamInfoTask.DownloadListener {

	final Shoutcastradio_1627133114_984a384f76 owner;
	final AudioItem item;
	
	Shoutcastradio_1627133114_984a384f76_DownloadListener(final Shoutcastradio_1627133114_984a384f76 parent, final AudioItem e) { 
		owner = parent;
		item = e;
	}
	
	@Override
    public final void onStreamInfo(StreamInfo si) {
		owner.showTrackInfo(item, si);
	}

	@Override
    public final void onError(String html, int urlType) {
        // Only url types -3 and -1 store the html. Other failures leave lastBadHtml as it was.
        if ((urlType == -3) || (urlType == -1)) {
        	owner.lastBadHtml = html;
        }
	}
}
