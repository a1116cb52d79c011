/*
 * Fills a Radio251813's track-info fields from a looked-up TrackInfo together with the audio
 * item's title and description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251813TrackInfoCallback implements TrackInfoCallback {
	
	final Radio251813 radio;
	final AudioItem item;
	
	Radio251813TrackInfoCallback(Radio251813 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio251813.resetTrackInfoDisplay(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank, so the
		// title and description still appear.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio251813.refreshTrackInfoDisplay(radio);
		radio.showingTrackInfo = true;
		// Unlike the default task, this one prepares the dialog after the fields are set and
		// refreshed.
		Radio251813.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
