/*
 * Runnable that swaps the "getting info" dialog for the track info dialog, showing only the item's
 * title and description.
 */
package com.mivorio.dev513556.app519050;

final class RadioShowDialogTask implements Runnable {

	final Radio262679 radio;
	final AudioItem item;
	
	RadioShowDialogTask(Radio262679 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close the "getting info" dialog
		radio.removeDialog(3);
		
		radio.fillTrackInfo();
		radio.initTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// Blanked so that values from a previously shown track do not carry over.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.formatTrackInfo();

		radio.showingTrackInfo = true;

		// Show the track info dialog
		radio.showDialog(2);
	}
}
