/*
 * Binds one activity to one AudioItem so a stream-info result is shown for the item that was
 * queried; errors only update the activity's lastHtml7 field and display nothing.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628597145_8c285ea57e_DownloadListener
    implements StreamInfoTask.DownloadListener
{

    final Shoutcastradio_1628597145_8c285ea57e outer;
    final AudioItem item;

    Shoutcastradio_1628597145_8c285ea57e_DownloadListener(Shoutcastradio_1628597145_8c285ea57e activity,
            AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // The item passed on is the one given to the constructor.
        outer.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 record the message in lastHtml7; any other failure code
        // is ignored.
        if (i == -3 || i == -1)
        {
            outer.lastHtml7 = s;
        }
    }
}
