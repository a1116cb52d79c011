package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback
    implements TrackInfoCallback
{

    final Shoutcastradio_1628597145_8c285ea57e this$0;
    final AudioItem val$item;

    Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback(Shoutcastradio_1628597145_8c285ea57e activity,
            AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        // The title and description always come from the item, never from the lookup.
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens dialog 2. Artist, album and year are set to empty strings so
        // values from a previous item do not remain.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
