/*
 * Forwards a stream-info download for one AudioItem to the activity's showTrackInfo, and on
 * failure stores the message in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22_DownloadListener implements StreamInfoTask.DownloadListener
{
    final Shoutcastradio_1627134769_d26b15bc22 outer;
    final AudioItem item;
    
    Shoutcastradio_1627134769_d26b15bc22_DownloadListener(final Shoutcastradio_1627134769_d26b15bc22 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Any other code is ignored, leaving the earlier lastBadHtml in place.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
