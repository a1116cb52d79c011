/*
 * Passes the outcome of a stream-info download for one AudioItem to the radio: stream info goes to
 * setTrackInfo, and some errors record the returned html.
 */
package com.mivorio.dev513556.app519050;

final class NowPlayingTrackListener implements StreamInfoTask.DownloadListener {
    final Radio263614 radio;
    final AudioItem item;

    NowPlayingTrackListener(final Radio263614 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.setTrackInfo(item, info);
    }

    @Override
    public final void onStreamError(final String html, final int errorCode) {
        // Only error codes -1 and -3 keep the html in radio.lastBadHtml; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
