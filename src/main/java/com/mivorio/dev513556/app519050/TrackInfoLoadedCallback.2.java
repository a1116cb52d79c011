package com.mivorio.dev513556.app519050;

/**
 * Fills the track info fields from a lookup result and opens the dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio262678 radio;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Radio262678 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
		//Remove the 'loading track info' dialog
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
			
		// The shoutcast field is always blank for a plain track.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		//Show the 'track info' dialog
		radio.showDialog(2);
	}
}
