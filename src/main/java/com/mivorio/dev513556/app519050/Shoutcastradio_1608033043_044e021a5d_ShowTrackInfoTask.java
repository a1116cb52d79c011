package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608033043_044e021a5d_ShowTrackInfoTask implements Runnable
{

    final Shoutcastradio_1608033043_044e021a5d this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same steps as the track info callback with no info. Here, however, access$5400 runs
        // before the fields are filled rather than after.
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.resetTrackInfoState();
        // Title and description come from the item, and the other fields are blanked.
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

    Shoutcastradio_1608033043_044e021a5d_ShowTrackInfoTask(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1608033043_044e021a5d;
        val$item = audioitem;
    }
}
