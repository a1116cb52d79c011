/*
 * Forwards one AudioItem's StreamInfo to Radio262874.showTrackInfo. On error the text is stored in
 * lastBadHtml only for msgType -3 or -1, and any other value is ignored.
 */
package com.mivorio.dev513556.app519050;

final class Radio262874DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio262874 radio;
    final AudioItem item;

    Radio262874DownloadListener(Radio262874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo param) {
        radio.showTrackInfo(item, param);
    }

    @Override
    public final void onError(String html, int msgType) {
        if (msgType == -3 || msgType == -1) {
            radio.lastBadHtml = html;
        }
    }
}
