package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22$16 implements TrackInfoCallback
{
    final Shoutcastradio_1627134769_d26b15bc22 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1627134769_d26b15bc22$16(final Shoutcastradio_1627134769_d26b15bc22 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Track info has arrived. The fields are filled before infoReady is set and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Shoutcastradio_1627134769_d26b15bc22.access$5200(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            // With no track info, the fields become empty strings so the dialog shows blanks
            // rather than earlier values.
            this.this$0.infoAlbum = (this.this$0.infoTitle = (this.this$0.infoArtist = ""));
        }
        this.this$0.infoComment = "";
        this.this$0.infoItemUrl = this.val$item.url;
        Shoutcastradio_1627134769_d26b15bc22.access$5000(this.this$0);
        this.this$0.infoReady = true;
        Shoutcastradio_1627134769_d26b15bc22.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
