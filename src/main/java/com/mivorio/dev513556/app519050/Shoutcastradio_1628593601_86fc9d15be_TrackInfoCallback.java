package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628593601_86fc9d15be this$0;

    final AudioItem val$item;

    Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback(Shoutcastradio_1628593601_86fc9d15be this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year empty instead of keeping old values.
        this$0.removeDialog(3);

        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here. The description always comes from the item,
        // not from trackInfo.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updateNowPlayingUi();
        this$0.showDialog(2);
    }
}
