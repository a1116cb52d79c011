package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Radio263607 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with just the item's title and description.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfoProgressView();
        radio.setupTrackInfo();
        radio.trackInfoTitle = item.title;
        // Cleared so that metadata from a previously shown track does not appear.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
	    
	private final Radio263607 radio;
	private final AudioItem item;
}
