/*
 * Fills Radio262870's track info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2. It removes dialog 3 and hides progress first, and a null result leaves artist, album
 * and year empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262870TrackInfoCallback implements TrackInfoCallback {
    final Radio262870 activity;
    final AudioItem item;

    Radio262870TrackInfoCallback(Radio262870 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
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
        // resetTrackInfoState runs after prepareTrackInfoDialog and the flag are set, right before
        // showDialog(2).
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
