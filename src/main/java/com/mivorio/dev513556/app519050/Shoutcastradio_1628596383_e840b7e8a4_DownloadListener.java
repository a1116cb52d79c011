/*
 * Passes the stream info fetched for one audio item to the outer activity's beginTrackInfo, and on
 * error stores the received text in lastBadHtml for two codes only.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628596383_e840b7e8a4_DownloadListener implements StreamInfoTask.DownloadListener
{
    final Shoutcastradio_1628596383_e840b7e8a4 outer;
    final AudioItem item;

    Shoutcastradio_1628596383_e840b7e8a4_DownloadListener(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4, AudioItem audioitem)
    {
        outer = shoutcastradio_1628596383_e840b7e8a4;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int code)
    {
        // Codes other than -3 and -1 are ignored.
        if(code == -3 || code == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.beginTrackInfo(item, streaminfo);
    }
}
