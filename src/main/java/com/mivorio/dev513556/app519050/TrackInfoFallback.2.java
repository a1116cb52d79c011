/*
 * When run, replaces dialog 3 with dialog 2 on the outer object, filling the track-info title and
 * description from the item and blanking artist, album, year and shoutcast; updateTrackInfo runs
 * after the fields are set, and showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFallback implements Runnable {
	final Shoutcastradio_1607274185_9bc5a4c078 outer;
	final AudioItem item;

	TrackInfoFallback(final Shoutcastradio_1607274185_9bc5a4c078 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.showHideTip();

		this.outer.clearTipButtons();

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfo();

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
