/*
 * Receives the outcome of a stream info download for one audio item on behalf of Radio251733; a
 * success is passed on with that item, and some errors record their message.
 */
package com.mivorio.dev513556.app519050;

final class Radio251733DownloadListener implements StreamInfoTask.DownloadListener {
    private final Radio251733 activity;
    private final AudioItem item;

    Radio251733DownloadListener(Radio251733 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.onStreamInfoDownloaded(this.item, info);
    }

    @Override
    public final void onError(String message, int exceptionSource) {
        // Only error sources -3 and -1 keep the message. Every other error is ignored.
        if (exceptionSource == -3 || exceptionSource == -1) {
            // Overwrites any message kept from an earlier error.
            this.activity.lastBadHtml = message;
        }
    }
}
