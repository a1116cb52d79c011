package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1608033043_044e021a5d this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d, AudioItem audioitem)
    {
        this.this$0 = shoutcastradio_1608033043_044e021a5d;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // Null track info blanks artist, album and year. This stops values from a previously shown
        // item from carrying over.
        if (trackinfo != null)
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
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
