/*
 * Reports the stream info download for one audio item back to the owner activity: success goes to
 * showTrackInfo, and some failures leave their HTML in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628595232_c38802ee29_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628595232_c38802ee29 owner;
    final AudioItem item;

    Shoutcastradio_1628595232_c38802ee29_DownloadListener(final Shoutcastradio_1628595232_c38802ee29 owner,
            final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onError(final String html, final int httpStatus) {
        // Only -3 and -1 store the HTML; other values are ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }
}
