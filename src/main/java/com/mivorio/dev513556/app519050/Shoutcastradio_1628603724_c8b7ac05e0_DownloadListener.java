/*
 * Forwards a stream's status and its item to showTrackInfo. StreamInfoTask calls onStreamInfo
 * after a failure too, with StreamInfo.empty().
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628603724_c8b7ac05e0_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628603724_c8b7ac05e0 activity;
    final AudioItem item;

    Shoutcastradio_1628603724_c8b7ac05e0_DownloadListener(Shoutcastradio_1628603724_c8b7ac05e0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only ERROR_UNREADABLE (-1) and ERROR_BAD_HTML (-3) store url in lastBadUrl; HTTP status
        // codes are dropped.
        if (resultCode == -3 || resultCode == -1) {
            activity.lastBadUrl = url;
        }
    }
}
