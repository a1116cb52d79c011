/*
 * Receives a stream's status from StreamInfoTask and hands it, with the item, to showTrackInfo.
 * StreamInfoTask still calls onStreamInfo after a failure, passing StreamInfo.empty().
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602378_b5fc998f54_DownloadListener
    implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // -3 is ERROR_BAD_HTML and -1 is ERROR_UNREADABLE; an HTTP status code is not recorded. s
        // holds the stream URL that StreamInfoTask passes.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final Shoutcastradio_1628602378_b5fc998f54 activity;
    final AudioItem item;

    Shoutcastradio_1628602378_b5fc998f54_DownloadListener(Shoutcastradio_1628602378_b5fc998f54 shoutcastradio_1628602378_b5fc998f, AudioItem audioitem)
    {
        activity = shoutcastradio_1628602378_b5fc998f;
        item = audioitem;
    }
}
