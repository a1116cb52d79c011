/*
 * Forwards one AudioItem's StreamInfo to Radio262680.showTrackInfo. On error the text goes to
 * lastBadHtml only for codes -3 and -1, and other codes are dropped.
 */
package com.mivorio.dev513556.app519050;

final class Radio262680DownloadListener implements StreamInfoTask.DownloadListener {

    final Radio262680 outer;
    final AudioItem item;

    Radio262680DownloadListener(Radio262680 radio262680, AudioItem audioitem) {
        outer = radio262680;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
