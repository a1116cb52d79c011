package com.mivorio.dev513556.app519050;

final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Shoutcastradio_1608663249_ac58150f56 activity;
    final AudioItem item;

    TrackDownloadListener(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo info)
    {
        activity.audioItemAvailable(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML on the activity; every other error is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
