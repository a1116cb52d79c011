/*
 * Receives stream-info download results for one audio item on the activity's behalf: a ready
 * result opens the track-info dialog, and error codes -3 or -1 store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628545633_30abf9158d$15 implements StreamInfoLoader.DownloadListener {

	final Shoutcastradio_1628545633_30abf9158d outer;
    final AudioItem item;
	
	Shoutcastradio_1628545633_30abf9158d$15(Shoutcastradio_1628545633_30abf9158d activity, AudioItem item) {
        outer = activity;
        this.item = item;
	}

	@Override
	public final void onTrackReady(StreamInfo info) {
        outer.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onPlayError(String html, int error) {
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
	}
}
