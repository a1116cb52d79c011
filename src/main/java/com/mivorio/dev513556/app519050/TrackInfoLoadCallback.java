/*
 * Handles the end of a track info lookup: it removes dialog 3, fills the radio's detail fields
 * with artist, album and year from the result and with title and description from the AudioItem,
 * caches them, refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio263614 radio;
    final AudioItem item;

    TrackInfoLoadCallback(final Radio263614 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.clearTrackInfo();

        // set the track detail text and show the details
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank, as
        // TrackInfoFallbackTask does.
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
        radio.cacheTrackInfo();

        radio.showingTrackInfo = true;
        // Labels are refreshed only after the fields are cleared and filled, so they show the new
        // values when the dialog opens.
        radio.updateTrackDetailLabels();
        radio.showDialog(2);
    }
}
