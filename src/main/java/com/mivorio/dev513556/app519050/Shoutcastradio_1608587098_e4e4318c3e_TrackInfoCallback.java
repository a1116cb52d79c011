package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608587098_e4e4318c3e_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1608587098_e4e4318c3e this$0;
    final AudioItem item;

    Shoutcastradio_1608587098_e4e4318c3e_TrackInfoCallback(Shoutcastradio_1608587098_e4e4318c3e this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 opens, and dialog 2 is shown last, after every
        // field it relies on has been set.
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = item.title;
        // A null result blanks the fields, so values from the previous track are never shown for
        // this item.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, because this path never has a value for it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.formatTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoState();
        this$0.showDialog(2);
    }
}
