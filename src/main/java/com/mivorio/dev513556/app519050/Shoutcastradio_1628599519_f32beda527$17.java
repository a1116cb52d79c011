/*
 * Shows dialog 2 for one AudioItem without any looked-up data. After removing dialog 3, it fills
 * only the title and description from the item and blanks the other trackInfo fields. Unlike the
 * $16 callback, it calls access$5400 before the fields are filled and before showingTrackInfo is
 * set.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628599519_f32beda527$17 implements Runnable {
    final Shoutcastradio_1628599519_f32beda527 outer;

    final AudioItem item;

    Shoutcastradio_1628599519_f32beda527$17(Shoutcastradio_1628599519_f32beda527 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Shoutcastradio_1628599519_f32beda527.access$5200(outer);
        Shoutcastradio_1628599519_f32beda527.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1628599519_f32beda527.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
