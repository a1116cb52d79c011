/*
 * Takes the result of a track info request for one audio item, dismisses dialog 3, clears the old
 * info, fills the fields from the item and the result, binds them and shows dialog 2. The
 * activity's helpers are static and get it as argument.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594410_8d5de715b6_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628594410_8d5de715b6 outer;
    final AudioItem item;

    Shoutcastradio_1628594410_8d5de715b6_TrackInfoCallback(final Shoutcastradio_1628594410_8d5de715b6 shoutcastradio_1628594410_8d5de715b6, final AudioItem val) {
        super();
        outer = shoutcastradio_1628594410_8d5de715b6;
        item = val;
    }

    @Override
    public final void onTrackInfo(final com.mivorio.dev513556.app519050.TrackInfo trackInfo) {
        outer.removeDialog(3);

        Shoutcastradio_1628594410_8d5de715b6.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;

        // With a null result, artist, album and year become empty strings instead.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }

        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Shoutcastradio_1628594410_8d5de715b6.bindTrackInfoFields(outer);

        outer.showingTrackInfo = true;
        // Runs after binding and after showingTrackInfo is set, the opposite place to
        // ShowTrackInfoTask.
        Shoutcastradio_1628594410_8d5de715b6.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
