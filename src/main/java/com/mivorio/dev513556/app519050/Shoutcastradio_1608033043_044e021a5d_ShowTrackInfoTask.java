package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608033043_044e021a5d_ShowTrackInfoTask implements Runnable
{

    final Shoutcastradio_1608033043_044e021a5d outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same steps as the track info callback with no info. Here, however, resetTrackInfoState runs
        // before the fields are filled rather than after.
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.resetTrackInfoState();
        // Title and description come from the item, and the other fields are blanked.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Shoutcastradio_1608033043_044e021a5d_ShowTrackInfoTask(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d, AudioItem audioitem)
    {
        outer = shoutcastradio_1608033043_044e021a5d;
        item = audioitem;
    }
}
