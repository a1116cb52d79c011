/*
 * Relays one item's stream info download to the activity. Success calls showTrackInfo with the
 * item, and failure keeps the HTML only for status -3 or -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614719_f590986c64_DownloadListener
        implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1607614719_f590986c64 outer;
    final AudioItem item;

    Shoutcastradio_1607614719_f590986c64_DownloadListener(Shoutcastradio_1607614719_f590986c64 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Other statuses leave lastBadHtml unchanged.
        if ((status == -3) || (status == -1))
            outer.lastBadHtml = html;
    }
}
