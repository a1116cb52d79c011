/*
 * Hands a stream's status and its item to showTrackInfo. It records the stream URL in
 * lastFailedUrl when StreamInfoTask reports an unreadable page (-1) or one not in the 7.html form
 * (-3).
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602593_cc5d3f56bc_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628602593_cc5d3f56bc outer;
    final AudioItem item;

    Shoutcastradio_1628602593_cc5d3f56bc_DownloadListener(Shoutcastradio_1628602593_cc5d3f56bc outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo si)
    {
        this.outer.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // HTTP status codes are ignored here; onStreamInfo still follows with StreamInfo.empty().
        if (errorCode == -3 || errorCode == -1)
            this.outer.lastFailedUrl = url;
    }
}
