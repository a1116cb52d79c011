/*
 * Receives a track lookup result for one item and shows it in dialog 2. The title and description
 * come from the item. Artist, album and year come from the result, or are empty strings when it is
 * null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614719_f590986c64_TrackInfoCallback
        implements TrackInfoCallback {
    final Shoutcastradio_1607614719_f590986c64 outer;
    final AudioItem item;

    Shoutcastradio_1607614719_f590986c64_TrackInfoCallback(Shoutcastradio_1607614719_f590986c64 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.trackInfoShowing = true;
        // Here the reset comes after the field updates and the flag.
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
