/*
 * Forwards downloaded stream info, together with its audio item, to showTrackInfo. On
 * ERROR_BAD_HTML or ERROR_UNREADABLE it keeps the returned html in lastBadHtml, and it ignores
 * other error codes.
 */
package com.mivorio.dev513556.app519050;

final class Radio263538TrackListener implements StreamInfoTask.DownloadListener {
    final Radio263538 outer;
    final AudioItem item;

    Radio263538TrackListener(Radio263538 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_UNREADABLE) {
            outer.lastBadHtml = html;
        }
    }
}
