/*
 * Passes the results of a stream-info download to the outer Shoutcastradio_1628599109_4ded5d99dd.
 * Success shows the track info dialog for the item, error codes -3 and -1 store the failing url in
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener {
    final  Shoutcastradio_1628599109_4ded5d99dd outer;
    final AudioItem item;
    
    TrackInfoDownloadListener(
    	Shoutcastradio_1628599109_4ded5d99dd radio,
    	AudioItem _item
    ) {
        super();
        this.outer = radio;
		this.item = _item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo info) {
        outer.showTrackInfoDialog(item, info);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }
}
