/*
 * Opens the track info dialog for an item without fetched metadata. It closes the loading dialog,
 * clears the activity's track fields, restarts the update timer, and fills in the title and
 * duration from the item, leaving the other fields blank. It formats the elapsed time and then
 * shows the dialog.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Shoutcastradio_1628598251_50e38b5dfc outer;
    ShowTrackInfoRunnable(Shoutcastradio_1628598251_50e38b5dfc activity, AudioItem i) {
        outer = activity;
        item = i;
    }
    @Override
    public final void run() {
        // 3: loading track info dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.initUpdateTimer();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackExtraInfo = "";
        outer.trackElapsedTime = "";
        outer.trackDuration = item.duration;
        outer.formatElapsedTimeString();
        outer.trackInfoDisplayed = true;
        // 2: track info dialog
        outer.showDialog(2);
    }
}
