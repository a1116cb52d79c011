package com.mivorio.dev513556.app519050;

/**
 * Holds one audio item, so the stream result is reported against that item.
 */
final class TrackDownloadListener implements StreamInfoLoader.Listener {
    final Radio262869 radio;
    final AudioItem item;
    TrackDownloadListener(Radio262869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.onStreamInfoReceived(item,streamInfo);
    }

    @Override
    public final void onStreamError(String html, int errorCode) {
        // Only these error codes keep the returned page
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadHtml with its previous value.
            radio.lastBadHtml = html;
        }
    }
}
