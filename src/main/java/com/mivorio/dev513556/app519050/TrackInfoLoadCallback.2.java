package com.mivorio.dev513556.app519050;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Shoutcastradio_1607274185_9bc5a4c078 outer;
	final AudioItem item;

	TrackInfoLoadCallback(final Shoutcastradio_1607274185_9bc5a4c078 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.showHideTip();

		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year so that values from an earlier track are
		// not shown.
		if (ti != null) {
			this.outer.trackInfoArtist = ti.artist;
			this.outer.trackInfoAlbum = ti.album;
			this.outer.trackInfoYear = ti.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always blank here, whatever the TrackInfo holds.
		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfo();

		this.outer.showingTrackInfo = true;
		this.outer.clearTipButtons();
		this.outer.showDialog(2);	
	}
}
