/*
 * Receives a TrackInfo result for one AudioItem and turns it into the activity's trackInfo fields
 * before showing dialog 2; the item supplies the title and description, and the result supplies
 * artist, year and album.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1627134769_d26b15bc22 outer;
    final AudioItem item;
    
    Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback(final Shoutcastradio_1627134769_d26b15bc22 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Track info has arrived. The fields are filled before showingTrackInfo is set and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideTrackInfoProgress();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoYear = trackInfo.year;
            this.outer.trackInfoAlbum = trackInfo.album;
        }
        else {
            // The chained assignment sets album, year and artist to the same empty string when no
            // result came back.
            this.outer.trackInfoAlbum = (this.outer.trackInfoYear = (this.outer.trackInfoArtist = ""));
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        // resetTrackInfoState runs after prepareTrackInfoDialog, just before the dialog opens.
        this.outer.resetTrackInfoState();
        this.outer.showDialog(2);
    }
}
