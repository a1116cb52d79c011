/*
 * Runnable that opens dialog 2 for the activity with track info built from the AudioItem alone.
 * Title and description come from the item, and artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1607192060_06327d8df5 outer;
	final AudioItem item;
	
	Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask(final Shoutcastradio_1607192060_06327d8df5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// cancelledTrackInfoTask and setAlternativesVisibility run before any field is written,
		// and saveTrackInfo runs after all of them.
		this.outer.cancelledTrackInfoTask();
		this.outer.setAlternativesVisibility();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.saveTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
