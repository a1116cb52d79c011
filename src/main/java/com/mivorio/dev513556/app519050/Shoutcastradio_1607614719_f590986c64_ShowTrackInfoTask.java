/*
 * Runnable that opens dialog 2 for an item with no looked-up details. It removes dialog 3, hides
 * the progress and resets state, then fills the title and description from the item and empties
 * the other fields.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1607614719_f590986c64 outer;
    final AudioItem item;

    Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask(Shoutcastradio_1607614719_f590986c64 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        // Unlike the onTrackInfo path, resetTrackInfoState runs here before the fields are filled.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        // In this activity the flag is named trackInfoShowing; it is set before showDialog(2)
        // runs.
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
