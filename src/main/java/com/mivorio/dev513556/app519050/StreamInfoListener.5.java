/*
 * Forwards stream info for one item to the activity through access$3100. On an error it keeps the
 * returned HTML in lastBadHtml only for response codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class StreamInfoListener implements
        StreamInfoTask.DownloadListener {
	final Shoutcastradio_1628545175_ce1a42fd82 activity;
    final AudioItem item;
    
    StreamInfoListener(
    		final Shoutcastradio_1628545175_ce1a42fd82 activity,
    		AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo result) {
        Shoutcastradio_1628545175_ce1a42fd82.access$3100(activity, item, result);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            activity.lastBadHtml = html;
        }
    }
}
