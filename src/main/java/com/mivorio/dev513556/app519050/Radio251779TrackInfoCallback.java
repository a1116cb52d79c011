/*
 * Takes a track info lookup result for one audio item and shows it in Radio251779's dialog 2.
 * Title and description come from the item; artist, album and year come from the result and are
 * blank when it is null; Shoutcast is always blank.
 */
package com.mivorio.dev513556.app519050;

final class Radio251779TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio251779 radio;

    Radio251779TrackInfoCallback(Radio251779 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo parsedTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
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
        this.radio.prepareTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, whereas Radio251779ShowTrackInfoTask runs it before
        // any field is set.
        this.radio.resetTrackInfoState();
        this.radio.showDialog(2);
    }
}
