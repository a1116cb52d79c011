/*
 * Fills the track-info fields of a Radio251813 from the audio item alone, leaving artist, album,
 * year and stream info blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251813DefaultInfoTask implements Runnable {
	
	final Radio251813 radio;
	final AudioItem item;
	
	Radio251813DefaultInfoTask(Radio251813 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
    	Radio251813.resetTrackInfoDisplay(radio);
    	Radio251813.prepareTrackInfoDialog(radio);
    	// Only the title and description come from the item; the other fields are cleared so no
    	// values from an earlier track remain.
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	Radio251813.refreshTrackInfoDisplay(radio);
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}

}
