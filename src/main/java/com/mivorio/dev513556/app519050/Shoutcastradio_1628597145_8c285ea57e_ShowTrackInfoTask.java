package com.mivorio.dev513556.app519050;

/**
 * Shows dialog 2 with only the item's title and description. The other track info fields are
 * cleared so no earlier values remain.
 */
final class Shoutcastradio_1628597145_8c285ea57e_ShowTrackInfoTask
    implements Runnable
{

    final Shoutcastradio_1628597145_8c285ea57e this$0;
    final AudioItem val$item;

    Shoutcastradio_1628597145_8c285ea57e_ShowTrackInfoTask(Shoutcastradio_1628597145_8c285ea57e activity,
            AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
