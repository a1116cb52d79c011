/*
 * Forwards the result of a stream info download for one audio item to Radio251633, passing a
 * success to showTrackInfo together with that item.
 */
package com.mivorio.dev513556.app519050;

final class Radio251633DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio251633 radio;
    final AudioItem item;

    Radio251633DownloadListener(Radio251633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String xsResult, int errorCode) {
        // keep the returned text only for these two codes
        if (errorCode == -3 || errorCode == -1) {
            // A later -3 or -1 error overwrites the text stored here.
            radio.lastBadHtml = xsResult;
        }
    }
}
