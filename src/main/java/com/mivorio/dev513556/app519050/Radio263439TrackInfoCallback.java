/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, resets the radio's
 * track info, and takes title and description from the item and artist, album and year from the
 * result. It then updates the text and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263439TrackInfoCallback
implements TrackInfoCallback {
    final Radio263439 radio;
    final AudioItem item;

    Radio263439TrackInfoCallback(Radio263439 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, but artist, album and year are set to empty strings
        // instead.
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
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        // Unlike in the no-lookup task, refreshTrackInfo here runs after the fields are set and
        // after showingTrackInfo is raised.
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
