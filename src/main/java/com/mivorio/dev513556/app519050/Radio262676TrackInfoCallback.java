/*
 * Copies a TrackInfo result and the AudioItem's title and description into Radio262676's fields,
 * then shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262676TrackInfoCallback implements TrackInfoCallback {
	final Radio262676 radio;
	final AudioItem item;

	Radio262676TrackInfoCallback(Radio262676 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo songInfo ) {
		radio.removeDialog(3);
		// Use the current item (to then fill if known) and show a dialog regardless
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if ( songInfo != null ) {
			radio.trackInfoArtist = songInfo.artist;
			radio.trackInfoAlbum = songInfo.album;
			radio.trackInfoYear = songInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		// prepareTrackInfoDialog follows the fields and flag here, unlike
		// Radio262676ShowTrackInfoTask, where it comes before them.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
