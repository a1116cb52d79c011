/*
 * Fills the track-info fields of a Radio262678 from the item's title and description, blanking
 * artist, album, year and shoutcast, then swaps dialog 3 for dialog 2 and marks track info as
 * showing.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio262678 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio262678 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
    @Override
    public final void run() {
		//Remove the 'loading track info' dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		//Show the 'track info' dialog
		radio.showDialog(2);
	}
}
