/*
 * Listens for one item's stream info download and reports back to the activity. The activity and
 * the item are held in the two final fields at the end of the class.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607943263_8b20a4e8f7_DownloadListener implements StreamInfoTask.DownloadListener
{
    
    Shoutcastradio_1607943263_8b20a4e8f7_DownloadListener(Shoutcastradio_1607943263_8b20a4e8f7 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only -3 and -1 store the HTML; both branches then return.
        if(i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 outer;
    final AudioItem item;
}
