package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628598438_95614c9d4b$16 implements TrackInfoCallback {
    final Shoutcastradio_1628598438_95614c9d4b outer;
    final AudioItem item;

    Shoutcastradio_1628598438_95614c9d4b$16(final Shoutcastradio_1628598438_95614c9d4b this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
        Shoutcastradio_1628598438_95614c9d4b.access$5200(this.outer);
        this.outer.dialogTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.dialogArtist = trackInfo.artist;
            this.outer.dialogTrack = trackInfo.track;
            this.outer.dialogAlbum = trackInfo.album;
        }
        else {
            // Without track info, artist, track and album are emptied so values from an earlier
            // item do not remain.
            this.outer.dialogAlbum = (this.outer.dialogArtist = (this.outer.dialogTrack = ""));
        }
        this.outer.dialogComment = "";
        this.outer.dialogDescription = this.item.description;
        Shoutcastradio_1628598438_95614c9d4b.access$5000(this.outer);
        this.outer.infoDialogShown = true;
        Shoutcastradio_1628598438_95614c9d4b.access$5400(this.outer);
        // Shown last, after every dialog field has been assigned.
        this.outer.showDialog(2);
	}
}
