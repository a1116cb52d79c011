package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628593601_86fc9d15be this$0;

    final AudioItem val$item;

    Shoutcastradio_1628593601_86fc9d15be_DownloadListener(Shoutcastradio_1628593601_86fc9d15be this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfoDialog(val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only these two codes keep the returned HTML on the activity. Any other error is ignored.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
