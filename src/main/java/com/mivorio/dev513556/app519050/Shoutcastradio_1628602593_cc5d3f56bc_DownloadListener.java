package com.mivorio.dev513556.app519050;

/**
 * Handles stream info for one item. Error codes -3 and -1 record the url in lastFailedUrl, and all
 * other codes are ignored.
 */
final class Shoutcastradio_1628602593_cc5d3f56bc_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628602593_cc5d3f56bc this$0;
    final AudioItem val$item;

    Shoutcastradio_1628602593_cc5d3f56bc_DownloadListener(Shoutcastradio_1628602593_cc5d3f56bc this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo si)
    {
        this.this$0.showTrackInfo(this.val$item, si);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastFailedUrl = url;
    }
}
