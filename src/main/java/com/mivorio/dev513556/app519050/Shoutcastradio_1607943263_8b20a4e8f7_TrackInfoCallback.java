package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607943263_8b20a4e8f7_TrackInfoCallback implements TrackInfoCallback
{

    Shoutcastradio_1607943263_8b20a4e8f7_TrackInfoCallback(Shoutcastradio_1607943263_8b20a4e8f7 activity, AudioItem audioitem)
    {
        super();
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        this$0.removeDialog(3);
        this$0.hideLoadingState();
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Fields and views are updated before showDialog so the dialog opens with this item's
        // values.
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackDialog();
        this$0.showDialog(2);
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 this$0;
    final AudioItem item;
}
