/*
 * Runnable holding one activity and one item that swaps dialog 3 for dialog 2, showing only that
 * item's title and description.
 */
package com.mivorio.dev513556.app519050;

final class Radio262870ShowTrackInfoTask implements Runnable {
    final Radio262870 activity;
    final AudioItem item;

    Radio262870ShowTrackInfoTask(Radio262870 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    /**
     * Same fields as the null-TrackInfo path, but resetTrackInfoState runs before the fields are set
     * instead of after.
     */
    @Override
	public final void run() {
        activity.removeDialog(3);
        // The progress is hidden before any trackInfo field is written.
        activity.hideTrackInfoProgress();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only once all six fields are set and before showingTrackInfo becomes true, the
        // same order the callback uses.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
