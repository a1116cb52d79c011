/*
 * Shows track info built from the AudioItem alone: removes dialog 3, clears and prepares the info
 * dialog, sets title and description with other fields blank, refreshes, then opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoRunnable implements Runnable {

	final Radio263445 radio;
	
	final AudioItem item;

	TrackInfoRunnable(Radio263445 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {

    	radio.removeDialog(3);
    	
    	Radio263445.clearTrackInfo(radio);
    	Radio263445.prepareTrackInfoDialog(radio);
    	
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio263445.refreshTrackInfo(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
