/*
 * TrackInfoCallback that fills the activity's track info fields for one item and opens dialog 2.
 * Title and description come from the item. Artist, album and year come from the tags, or are
 * empty strings when info is null after a failed read.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628601832_171ce0fbc2_TrackInfoCallback implements TrackInfoCallback {

    Shoutcastradio_1628601832_171ce0fbc2_TrackInfoCallback(Shoutcastradio_1628601832_171ce0fbc2 activity, AudioItem item) {

        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopDialogProgress();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDescription();
        activity.showingTrackInfo = true;
        // startDialogProgress runs only after setTrackInfoDescription has seen every field, just
        // before showDialog.
        activity.startDialogProgress();
        activity.showDialog(2);
    }

    private final AudioItem item;
    private final Shoutcastradio_1628601832_171ce0fbc2 activity;
}
