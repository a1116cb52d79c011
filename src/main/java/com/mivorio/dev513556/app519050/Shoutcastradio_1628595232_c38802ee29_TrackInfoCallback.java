/*
 * Completes a track info request for one audio item: removes dialog 3, resets the old info, sets
 * title and description from the item and artist, album and year from the result, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628595232_c38802ee29_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628595232_c38802ee29 owner;
    final AudioItem item;

    Shoutcastradio_1628595232_c38802ee29_TrackInfoCallback(final Shoutcastradio_1628595232_c38802ee29 owner,
            final AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs after refreshTrackInfoViews and showingTrackInfo.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
