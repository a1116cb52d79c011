/*
 * Passes stream info for one audio item to the activity's download handler. On error it stores the
 * response text on the activity only for status codes -3 and -1, and ignores other codes.
 */
package com.mivorio.dev513556.app519050;

final class DownloadTrackListener implements StreamInfoFetcher.TrackListener {
    final AudioItem item;
    final Shoutcastradio_1628598251_50e38b5dfc outer;
    DownloadTrackListener(Shoutcastradio_1628598251_50e38b5dfc activity, AudioItem i) {
        outer = activity;
        item = i;
    }
    @Override
    public final void onStreamInfo(TrackInfo2 info) {
        outer.onDownloadStreamInfo(item, info);
    }
    @Override
    public final void onError(String response, int statusCode) {
        if(statusCode == -3 || statusCode == -1)
            outer.lastStreamError = response;
    }
}
