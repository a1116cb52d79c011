/*
 * Runnable that drops dialog 3, resets the activity's track info state and opens dialog 2 with
 * just the item's title and description. Artist, album, year and the shoutcast field get empty
 * strings, as the callback sets for a null TrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628603724_c8b7ac05e0_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628603724_c8b7ac05e0 activity;
    final AudioItem item;

    Shoutcastradio_1628603724_c8b7ac05e0_ShowTrackInfoTask(Shoutcastradio_1628603724_c8b7ac05e0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // prepareTrackInfoDialog runs only once every field has its value.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
