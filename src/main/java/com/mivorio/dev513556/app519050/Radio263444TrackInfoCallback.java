/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, restores the last
 * audio status message, and takes title and description from the item and artist, album and year
 * from the result. It then scrubs the description, finishes loading and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263444TrackInfoCallback implements TrackInfoCallback {

	final Radio263444 radio;
	final AudioItem item;

	Radio263444TrackInfoCallback(Radio263444 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.restoreLastAudioStatusMessage();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year with empty strings.
		if (info != null){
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
		// Called only after trackInfoDescription has been set from the item.
		radio.scrubTrackInfoDescription();
		radio.showingTrackInfo = true;
		radio.finishLoadingTrackInfo();
		radio.showDialog(2);
	}
}
