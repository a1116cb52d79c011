/*
 * Receives a TrackInfo lookup result for one AudioItem, copies it into the activity's trackInfo
 * fields and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608587098_e4e4318c3e_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1608587098_e4e4318c3e outer;
    final AudioItem item;

    Shoutcastradio_1608587098_e4e4318c3e_TrackInfoCallback(Shoutcastradio_1608587098_e4e4318c3e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // A null result counts as no data: artist, album and year become empty strings rather than
        // null, and the title still comes from item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // formatTrackInfo runs only after every field is assigned, and showingTrackInfo is set
        // before showDialog(2).
        outer.formatTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
    }
}
