/*
 * Fills the radio screen's track fields for one audio item from the returned track details, using
 * empty artist, album and year when none came back.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Radio262869 radio;
    final AudioItem item;
    TrackInfoCallbackImpl(Radio262869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request cancelled first; dialog 2 is shown only after every
        // field below is set and the display refreshed.
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackTitle = item.title;
        String trackArtist = "";
        String trackAlbum = "";
        String trackYear = "";
        if (trackInfo != null) {
            trackArtist = trackInfo.artist;
            trackAlbum = trackInfo.album;
            trackYear = trackInfo.year;
        }
        radio.trackArtist = trackArtist;
        radio.trackAlbum = trackAlbum;
        radio.trackYear = trackYear;
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.refreshDisplay();
        radio.showDialog(2);
    }
}
