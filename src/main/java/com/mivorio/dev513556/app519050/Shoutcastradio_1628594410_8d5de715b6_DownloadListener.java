/*
 * Listener for one audio item's stream info download: success goes to the outer activity's
 * showTrackInfo, and failures with two codes keep the returned text in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594410_8d5de715b6_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628594410_8d5de715b6 outer;
    final AudioItem item;

    Shoutcastradio_1628594410_8d5de715b6_DownloadListener(final Shoutcastradio_1628594410_8d5de715b6 shoutcastradio_1628594410_8d5de715b6, final AudioItem val) {
        super();
        outer = shoutcastradio_1628594410_8d5de715b6;
        item = val;
    }

    @Override
    public final void onError(final String message, final int code) {
        // The message is stored only for codes -3 and -1; others are ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo shoutcastTrackInfo) {
        outer.showTrackInfo(item, shoutcastTrackInfo);
    }
}
