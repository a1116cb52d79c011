/*
 * Listener for one item's stream info download. On success it hands the info and the item to the
 * activity's showTrackInfo. On an error it stores the message in lastBadHtml, but only for codes
 * -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614382_1ebd4841ca_DownloadListener implements StreamInfoTask.DownloadListener
{
    final Shoutcastradio_1607614382_1ebd4841ca outer;
    final AudioItem item;

    Shoutcastradio_1607614382_1ebd4841ca_DownloadListener(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca,
            AudioItem item)
    {
        outer = shoutcastradio_1607614382_1ebd4841ca;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }
}
