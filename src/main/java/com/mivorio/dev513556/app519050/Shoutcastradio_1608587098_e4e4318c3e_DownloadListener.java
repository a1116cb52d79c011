/*
 * Bridges a stream-info download for one AudioItem back to the owning activity, passing results to
 * showTrackInfo and recording some error strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608587098_e4e4318c3e_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1608587098_e4e4318c3e outer;
    final AudioItem item;

    Shoutcastradio_1608587098_e4e4318c3e_DownloadListener(Shoutcastradio_1608587098_e4e4318c3e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo path) {
        outer.showTrackInfo(item, path);
    }

    @Override
    public final void onError(String msg, int errorType) {
        // Other error types are dropped, so lastBadHtml keeps whatever an earlier -3 or -1 error
        // stored.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = msg;
        }
    }
}
