/*
 * Fills the outer activity's track-info fields from the audio item alone, taking only its title
 * and description and leaving artist, album, year and shoutcast blank. It then refreshes the
 * views, marks the info as showing, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263538ShowTrackInfoRunnable implements Runnable {
    final Radio263538 outer;
    final AudioItem item;

    Radio263538ShowTrackInfoRunnable(Radio263538 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.dismissTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
