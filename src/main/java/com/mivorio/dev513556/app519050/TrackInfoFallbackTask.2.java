/*
 * Shows track details built only from the AudioItem: it clears the radio's track info, sets the
 * title and description from the item, blanks the other fields, caches them and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFallbackTask implements Runnable {
    final Radio263614 radio;
    final AudioItem item;

    TrackInfoFallbackTask(final Radio263614 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.updateTrackDetailLabels();

        // set the track detail text and show the details
        radio.trackInfoTitle = item.title;
        // Empty strings rather than null give every field a value before cacheTrackInfo stores
        // them.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.cacheTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
