package com.mivorio.dev513556.app519050;

/**
 * Runs when track info arrives: removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    final Shoutcastradio_1608663249_ac58150f56 activity;
    final AudioItem item;

    TrackInfoResultListener(Shoutcastradio_1608663249_ac58150f56 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.unregisterTrackInfoUpdater();
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from a previous
        // track are not carried over.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are assigned before setTrackInfoMessage is called.
        activity.setTrackInfoMessage();
        activity.showingTrackInfo = true;
        activity.registerTrackPositionUpdater();
        activity.showDialog(2);
    }
}
