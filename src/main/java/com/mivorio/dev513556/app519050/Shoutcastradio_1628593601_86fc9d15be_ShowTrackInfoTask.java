/*
 * Shows dialog 2 for an audio item without fetched track info: title and description come from the
 * item and every other track info field is empty.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628593601_86fc9d15be outer;

    final AudioItem item;

    Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask(Shoutcastradio_1628593601_86fc9d15be outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Clearing and the UI update run before the fields are set here, while TrackInfoCallback
        // calls updateNowPlayingUi after them.
        outer.clearTrackInfo();
        outer.updateNowPlayingUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
