/*
 * Fills Radio262680's track info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2. prepareTrackInfo runs before any field is set, and a null result leaves artist, album
 * and year empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262680TrackInfoCallback implements TrackInfoCallback {

    final Radio262680 outer;
    final AudioItem item;

    Radio262680TrackInfoCallback(Radio262680 radio262680, AudioItem audioitem) {
        outer = radio262680;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoDialog();
        outer.showingTrackInfo = true;
        // dismissTrackInfoProgress runs only after the fields, the refresh and the flag are set,
        // just before dialog 2 is requested.
        outer.dismissTrackInfoProgress();
        outer.showDialog(2);
    }
}
