/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628545633_30abf9158d$16 implements TrackInfoCallback {

    final Shoutcastradio_1628545633_30abf9158d outer;
    final AudioItem item;

     Shoutcastradio_1628545633_30abf9158d$16(
            Shoutcastradio_1628545633_30abf9158d activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.scanAndMarkStopped();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so nothing is left over from an earlier item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        // Runs after the description is set from the item, so it can update what the item
        // supplied.
        outer.getDescriptionFromListPosition();

        outer.showingTrackInfo = true;
        outer.scanTrackInfo();
        outer.showDialog(2);
    }
}
