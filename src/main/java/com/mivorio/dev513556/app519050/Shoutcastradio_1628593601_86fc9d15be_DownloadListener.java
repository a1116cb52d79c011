/*
 * Hands the stream info fetched for one audio item to the outer activity's showTrackInfoDialog,
 * and records the HTML of some failed downloads in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628593601_86fc9d15be outer;

    final AudioItem item;

    Shoutcastradio_1628593601_86fc9d15be_DownloadListener(Shoutcastradio_1628593601_86fc9d15be outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only -3 and -1 are kept; other codes change nothing.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
