/*
 * Finishes a track info request for one audio item: removes the dialog under PROGRESS_DIALOG_ID,
 * hides the progress, fills the title and description from the item and artist, year and album
 * from the result, then shows the dialog under STREAM_TRACK_INFO_DIALOG_ID.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628598438_95614c9d4b_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1628598438_95614c9d4b outer;
    final AudioItem item;

    Shoutcastradio_1628598438_95614c9d4b_TrackInfoCallback(final Shoutcastradio_1628598438_95614c9d4b outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(Shoutcastradio_1628598438_95614c9d4b.PROGRESS_DIALOG_ID);
        this.outer.hideTrackInfoProgress();
        this.outer.trackInfoTitle = this.item.title;
        // Any non-null result is copied as is, so null fields inside it reach the activity
        // unchanged.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoYear = trackInfo.year;
            this.outer.trackInfoAlbum = trackInfo.album;
        }
        else {
            // Without track info, artist, year and album are emptied so values from an earlier
            // item do not remain.
            this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = ""));
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        // resetTrackInfoState runs after the fields and showingTrackInfo are set.
        this.outer.resetTrackInfoState();
        this.outer.showDialog(Shoutcastradio_1628598438_95614c9d4b.STREAM_TRACK_INFO_DIALOG_ID);
	}
}
