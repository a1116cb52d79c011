/*
 * Receives a StreamInfoTask's results for one AudioItem: stream info is passed to the radio's
 * showTrackInfo, bad or unreadable HTML errors keep their text in lastBadHtml, and all other error
 * codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class StreamDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio263434 radio;
    final AudioItem item;

    StreamDownloadListener(Radio263434 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int downloadRC) {
        switch (downloadRC) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_UNREADABLE:
                radio.lastBadHtml = error;
                break;
        }
    }
}
