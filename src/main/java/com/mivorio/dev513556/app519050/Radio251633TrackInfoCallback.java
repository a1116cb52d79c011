/*
 * Fills Radio251633's track info from a lookup result for one item and shows dialog 2. The title
 * and description are taken from the item; artist, album and year are taken from the result when
 * there is one, and shoutcast is always empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio251633TrackInfoCallback implements TrackInfoCallback {
    final Radio251633 radio;
    final AudioItem item;

    Radio251633TrackInfoCallback(Radio251633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the previous track's details are
        // not shown.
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
        // bindTrackInfoViews runs only once all six fields hold this item's values.
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        // Called after the views are bound, whereas Radio251633ShowTrackInfoTask calls it before the fields are
        // set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
