/*
 * Connects a stream info download for one item back to the activity. On success it calls
 * showTrackInfo with the item and the info, and on error it records the HTML for two codes.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608033043_044e021a5d_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1608033043_044e021a5d outer;
    final AudioItem item;
    
    Shoutcastradio_1608033043_044e021a5d_DownloadListener(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d, AudioItem audioitem)
    {
        this.outer = shoutcastradio_1608033043_044e021a5d;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Codes other than -3 and -1 are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this.outer.showTrackInfo(item, streaminfo);
    }

}
