package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602378_b5fc998f54_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo: only the item's title and description are
        // shown. Here resetTrackInfoState runs before the fields are filled and before showingTrackInfo is
        // set.
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Shoutcastradio_1628602378_b5fc998f54 activity;
    final AudioItem item;

    Shoutcastradio_1628602378_b5fc998f54_ShowTrackInfoTask(Shoutcastradio_1628602378_b5fc998f54 shoutcastradio_1628602378_b5fc998f, AudioItem audioitem)
    {
        activity = shoutcastradio_1628602378_b5fc998f;
        item = audioitem;
    }
}
