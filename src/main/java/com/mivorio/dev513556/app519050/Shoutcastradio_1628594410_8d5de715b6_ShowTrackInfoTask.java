/*
 * Opens dialog 2 for an audio item using only its title and description; the other track info
 * fields are set to empty strings. The helpers here are static methods of the activity class that
 * take it as argument.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594410_8d5de715b6_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628594410_8d5de715b6 outer;
    final AudioItem item;

    Shoutcastradio_1628594410_8d5de715b6_ShowTrackInfoTask(final Shoutcastradio_1628594410_8d5de715b6 shoutcastradio_1628594410_8d5de715b6, final AudioItem val) {
        super();
        outer = shoutcastradio_1628594410_8d5de715b6;
        item = val;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Both helpers run before the fields are assigned, whereas TrackInfoCallback calls
        // prepareTrackInfoDialog after them.
        Shoutcastradio_1628594410_8d5de715b6.clearTrackInfo(outer);
        Shoutcastradio_1628594410_8d5de715b6.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Shoutcastradio_1628594410_8d5de715b6.bindTrackInfoFields(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
