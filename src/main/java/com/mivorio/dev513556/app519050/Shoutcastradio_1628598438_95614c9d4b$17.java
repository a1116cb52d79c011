package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628598438_95614c9d4b$17 implements Runnable {
    final Shoutcastradio_1628598438_95614c9d4b outer;
    final AudioItem item;

    Shoutcastradio_1628598438_95614c9d4b$17(final Shoutcastradio_1628598438_95614c9d4b this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
	public final void run() {
        // Like the track-info callback, but artist, track and album are always emptied.
        this.outer.removeDialog(3);
        Shoutcastradio_1628598438_95614c9d4b.access$5200(this.outer);
        Shoutcastradio_1628598438_95614c9d4b.access$5400(this.outer);
            this.outer.dialogTitle = this.item.title;
            this.outer.dialogAlbum = (this.outer.dialogArtist = (this.outer.dialogTrack = ""));
            this.outer.dialogComment = "";
            this.outer.dialogDescription = this.item.description;
            Shoutcastradio_1628598438_95614c9d4b.access$5000(this.outer);
            this.outer.infoDialogShown = true;
        // Shown only after the fields above are set.
        this.outer.showDialog(2);
	}
}
