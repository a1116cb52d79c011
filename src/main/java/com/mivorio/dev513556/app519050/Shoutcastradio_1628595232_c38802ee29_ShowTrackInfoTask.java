/*
 * Shows dialog 2 for an audio item from its title and description alone, with artist, album, year
 * and the shoutcast field set to empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628595232_c38802ee29_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628595232_c38802ee29 owner;
    final AudioItem item;

    Shoutcastradio_1628595232_c38802ee29_ShowTrackInfoTask(final Shoutcastradio_1628595232_c38802ee29 owner,
            final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Reset and dialog preparation run before the fields are set; TrackInfoCallback prepares
        // the dialog after them.
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
