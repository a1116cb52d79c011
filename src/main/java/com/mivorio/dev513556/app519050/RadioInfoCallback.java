package com.mivorio.dev513556.app519050;

final class RadioInfoCallback implements TrackInfoCallback {
	
	final Radio262679 radio;
	final AudioItem item;
	
	RadioInfoCallback(Radio262679 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Show TrackInfo in a dialog box.
	 * @param info TrackInfo to be shown, or null if none is available.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the "getting info" dialog
		radio.removeDialog(3);
		
		// Without info, artist, album and year are blanked. Only the title and description then
		// show, and the Shoutcast field is always cleared.
		radio.fillTrackInfo();
		
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.formatTrackInfo();

		radio.showingTrackInfo = true;
		radio.initTrackInfo();

		// Show the track info dialog
		radio.showDialog(2);
    }
}
