package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602593_cc5d3f56bc_TrackInfoCallback
    implements TrackInfoCallback {
    final Shoutcastradio_1628602593_cc5d3f56bc this$0;
    final AudioItem val$item;

    /**
     * Closes dialog 3, fills in track info and shows dialog 2. Title and description always come
     * from the item. Without a TrackInfo, the other fields are left blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.infoTitle = val$item.title;
        if(ti != null)
        {
            this$0.infoArtist = ti.artist;
            this$0.infoAlbum = ti.album;
            this$0.infoYear = ti.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.fillTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }

    Shoutcastradio_1628602593_cc5d3f56bc_TrackInfoCallback(Shoutcastradio_1628602593_cc5d3f56bc this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
