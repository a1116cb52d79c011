package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614382_1ebd4841ca_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1607614382_1ebd4841ca this$0;
    final AudioItem val$item;

    Shoutcastradio_1607614382_1ebd4841ca_TrackInfoCallback(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca,
            AudioItem item)
    {
        this$0 = shoutcastradio_1607614382_1ebd4841ca;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.infoTitle = val$item.title;
        // When trackInfo is null, artist, album and year are cleared, so nothing from an earlier
        // item carries over.
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Title and description always come from the item, never from trackInfo. The Shoutcast
        // field is always empty.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
