/*
 * Receives the track info result for one audio item, clears dialog 3 and the old track info, fills
 * the fields from the item and the result, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628593601_86fc9d15be outer;

    final AudioItem item;

    Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback(Shoutcastradio_1628593601_86fc9d15be outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with title and description.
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
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Called only after showingTrackInfo is true.
        outer.updateNowPlayingUi();
        outer.showDialog(2);
    }
}
