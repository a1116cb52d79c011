/*
 * Callback for one AudioItem's track info. It removes dialog 3, fills the outer object's trackInfo
 * fields from the item and the loaded TrackInfo, sets showingTrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628599519_f32beda527$16 implements TrackInfoCallback {
    final Shoutcastradio_1628599519_f32beda527 outer;

    final AudioItem item;

    Shoutcastradio_1628599519_f32beda527$16(Shoutcastradio_1628599519_f32beda527 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Shoutcastradio_1628599519_f32beda527.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings and only the item's title and description filled.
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
        Shoutcastradio_1628599519_f32beda527.access$5000(outer);
        outer.showingTrackInfo = true;
        Shoutcastradio_1628599519_f32beda527.access$5400(outer);
        outer.showDialog(2);
    }
}
