package com.mivorio.dev513556.app519050;

/**
 * Shows dialog 2 the same way as TrackInfoResultListener, but with only the item's title and
 * description. All other fields are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1608663249_ac58150f56 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.unregisterTrackInfoUpdater();
        activity.registerTrackPositionUpdater();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are assigned before setTrackInfoMessage is called.
        activity.setTrackInfoMessage();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
