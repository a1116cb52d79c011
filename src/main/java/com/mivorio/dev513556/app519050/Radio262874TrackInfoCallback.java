/*
 * Fills Radio262874's track info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2. clearTrackInfo runs first, and a null result gives empty artist, album and year, with
 * shoutcast always blank.
 */
package com.mivorio.dev513556.app519050;

final class Radio262874TrackInfoCallback implements TrackInfoCallback {
    final Radio262874 radio;
    final AudioItem item;

    Radio262874TrackInfoCallback(Radio262874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        // saveListState runs after bindTrackInfo and the flag here, while
        // Radio262874ShowTrackInfoTask calls it before any field is set.
        radio.saveListState();
        radio.showDialog(2);
    }
}
