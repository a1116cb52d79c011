/*
 * Runnable that shows the STREAM_TRACK_INFO_DIALOG_ID dialog for one item with no lookup result:
 * it closes the progress dialog, resets state, fills the activity's track-info fields from the
 * item alone and then shows the dialog.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628598438_95614c9d4b_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628598438_95614c9d4b outer;
    final AudioItem item;

    Shoutcastradio_1628598438_95614c9d4b_ShowTrackInfoTask(final Shoutcastradio_1628598438_95614c9d4b outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void run() {
        // Like the track-info callback, but artist, track and album are always emptied.
        this.outer.removeDialog(Shoutcastradio_1628598438_95614c9d4b.PROGRESS_DIALOG_ID);
        this.outer.hideTrackInfoProgress();
        // resetTrackInfoState runs here before the fields are filled.
        this.outer.resetTrackInfoState();
            this.outer.trackInfoTitle = this.item.title;
            // The chained assignment sets year, artist and album all to the same empty string.
            this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = (this.outer.trackInfoYear = ""));
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.prepareTrackInfoDialog();
            this.outer.showingTrackInfo = true;
        // Shown only after the fields above are set.
        this.outer.showDialog(Shoutcastradio_1628598438_95614c9d4b.STREAM_TRACK_INFO_DIALOG_ID);
	}
}
