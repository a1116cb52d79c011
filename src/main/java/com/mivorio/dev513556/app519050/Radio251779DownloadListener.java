/*
 * Relays a StreamInfoTask result for one AudioItem back to Radio251779. StreamInfo goes straight
 * to showTrackInfo, and error text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Radio251779DownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Radio251779 radio;

    Radio251779DownloadListener(Radio251779 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String messageText, int streamErrorCode) {
        if (streamErrorCode == -3 || streamErrorCode == -1) {
            this.radio.lastBadHtml = messageText;
        }
    }
}
