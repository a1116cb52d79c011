/*
 * Receives fetched track info for one item, closes the loading dialog, copies the item's title and
 * duration plus the fetched artist, album and extra info onto the activity, and opens the track
 * info dialog.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final AudioItem item;
    final Shoutcastradio_1628598251_50e38b5dfc outer;
    TrackInfoLoadCallback(Shoutcastradio_1628598251_50e38b5dfc activity, AudioItem i) {
        outer = activity;
        item = i;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: loading track info dialog
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and extra info blank.
        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackExtraInfo = trackInfo.extraInfo;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackExtraInfo = "";
        }
        outer.trackElapsedTime = "";
        outer.trackDuration = item.duration;
        outer.formatElapsedTimeString();
        outer.trackInfoDisplayed = true;
        // The update timer starts only after every field is set and the elapsed time is formatted.
        outer.initUpdateTimer();
        // 2: track info dialog
        outer.showDialog(2);
    }
}
