/*
 * TrackInfoCallback that fills the activity's track info fields and opens dialog 2. Title and
 * description always come from the item. Artist, album and year come from info, or are empty
 * strings when info is null because the track could not be read.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628603724_c8b7ac05e0_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628603724_c8b7ac05e0 activity;
    final AudioItem item;

    Shoutcastradio_1628603724_c8b7ac05e0_TrackInfoCallback(Shoutcastradio_1628603724_c8b7ac05e0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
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
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        // In this callback resetTrackInfoState comes after the fields and showingTrackInfo are
        // set; the show task calls it before filling them.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
