/*
 * Runnable that shows track-info dialog 2 using only the item's own title and description, with
 * the artist, album, year and shoutcast fields set to empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608587098_e4e4318c3e_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1608587098_e4e4318c3e outer;
    final AudioItem item;

    Shoutcastradio_1608587098_e4e4318c3e_ShowTrackInfoTask(Shoutcastradio_1608587098_e4e4318c3e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Both of these outer calls run before any trackInfo field is written, while the callback
        // calls updateTrackInfoState only after the fields are set.
        outer.clearTrackInfoRequest();
        outer.updateTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.formatTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
