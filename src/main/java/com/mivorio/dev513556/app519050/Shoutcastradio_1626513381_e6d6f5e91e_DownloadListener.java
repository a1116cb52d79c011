/*
 * Hands a finished stream-info download for one AudioItem to the activity's showTrackInfo, and on
 * error keeps the error string in lastBadHtml only for types -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1626513381_e6d6f5e91e_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1626513381_e6d6f5e91e outer;
    final AudioItem item;

    Shoutcastradio_1626513381_e6d6f5e91e_DownloadListener(Shoutcastradio_1626513381_e6d6f5e91e paramActivity, AudioItem paramSong) {
        outer = paramActivity;
        item = paramSong;
    }

    @Override
    public final void onStreamInfo(StreamInfo paramHtmlInfo) {
        outer.showTrackInfo(item, paramHtmlInfo);
    }

    @Override
    public final void onError(String paramUrl, int type) {
        // Other types leave lastBadHtml as it was.
        if ( type == -3 || type == -1 ) {
            outer.lastBadHtml = paramUrl;
        }
    }
}
