/*
 * Hands a StreamInfoTask outcome for one captured AudioItem to the radio. A success goes to
 * showStreamInfo with that item, and an error whose reason is -3 or -1 stores its string in
 * radio.lastHtml.
 */
package com.mivorio.dev513556.app519050;

final class Radio263439DownloadListener
implements StreamInfoTask.DownloadListener {
    final Radio263439 radio;
    final AudioItem item;

    Radio263439DownloadListener(Radio263439 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String string, int reason) {
        if (reason == -3 || reason == -1) {
            radio.lastHtml = string;
        }
    }
}
