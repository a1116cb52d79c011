package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1627134769_d26b15bc22 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback(final Shoutcastradio_1627134769_d26b15bc22 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Track info has arrived. The fields are filled before infoReady is set and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoYear = trackInfo.year;
            this.this$0.trackInfoAlbum = trackInfo.album;
        }
        else {
            // With no track info, the fields become empty strings so the dialog shows blanks
            // rather than earlier values.
            this.this$0.trackInfoAlbum = (this.this$0.trackInfoYear = (this.this$0.trackInfoArtist = ""));
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
