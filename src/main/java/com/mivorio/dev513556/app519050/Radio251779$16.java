package com.mivorio.dev513556.app519050;

final class Radio251779$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio251779 radio;

    Radio251779$16(Radio251779 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo parsedTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.radio.removeDialog(3);
        Radio251779.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (parsedTrackInfo != null) {
            this.radio.trackInfoArtist = parsedTrackInfo.artist;
            this.radio.trackInfoAlbum = parsedTrackInfo.album;
            this.radio.trackInfoYear = parsedTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio251779.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio251779.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
