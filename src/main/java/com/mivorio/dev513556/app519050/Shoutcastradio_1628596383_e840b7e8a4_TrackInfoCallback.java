package com.mivorio.dev513556.app519050;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1628596383_e840b7e8a4 this$0;
    final AudioItem val$item;

    Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1628596383_e840b7e8a4;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked, so values left from a previous
        // item are not shown.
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
        // Title and description always come from the item, never from the track info.
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
