/*
 * Shows looked-up details for an item: title and description come from the item, artist, album and
 * year from the TrackInfo or blank when it is null, and shoutcast stays blank. Unlike
 * Radio263538ShowTrackInfoRunnable, dismissTrackInfo runs after the views are refreshed, just
 * before dialog 2 is shown.
 */
package com.mivorio.dev513556.app519050;

final class Radio263538TrackInfoCallback implements TrackInfoCallback {
    final Radio263538 outer;
    final AudioItem item;

    Radio263538TrackInfoCallback(Radio263538 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.dismissTrackInfo();
        outer.showDialog(2);
    }
}
