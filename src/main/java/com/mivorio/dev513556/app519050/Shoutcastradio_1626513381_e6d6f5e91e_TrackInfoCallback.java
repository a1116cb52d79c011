/*
 * Takes a TrackInfo lookup result for one AudioItem, stores it in the activity's trackInfo fields
 * and shows dialog 2 once prepareTrackInfoDialog has run.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1626513381_e6d6f5e91e_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1626513381_e6d6f5e91e outer;
    final AudioItem item;

    Shoutcastradio_1626513381_e6d6f5e91e_TrackInfoCallback(Shoutcastradio_1626513381_e6d6f5e91e paramActivity, AudioItem paramSong) {
        outer = paramActivity;
        item = paramSong;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        // When the result is null, the three looked-up fields become empty strings, so they hold
        // "" rather than null.
        if (paramTrackInfo != null) {
            outer.trackInfoArtist = paramTrackInfo.artist;
            outer.trackInfoAlbum = paramTrackInfo.album;
            outer.trackInfoYear = paramTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        // resetTrackInfoState runs after prepareTrackInfoDialog and the showingTrackInfo flag,
        // just before dialog 2 opens.
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
