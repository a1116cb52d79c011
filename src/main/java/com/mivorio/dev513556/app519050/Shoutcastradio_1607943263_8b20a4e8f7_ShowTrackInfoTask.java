package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607943263_8b20a4e8f7_ShowTrackInfoTask
    implements Runnable
{

    Shoutcastradio_1607943263_8b20a4e8f7_ShowTrackInfoTask(Shoutcastradio_1607943263_8b20a4e8f7 activity, AudioItem audioitem)
    {
        super();
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Unlike the track-info callback,
        // prepareTrackDialog runs here before the fields are set.
        this$0.removeDialog(3);
        this$0.hideLoadingState();
        this$0.prepareTrackDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 this$0;
    final AudioItem item;
}
