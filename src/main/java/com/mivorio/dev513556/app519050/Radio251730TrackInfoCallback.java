/*
 * Replaces Radio251730's getting-track-info dialog with the track info dialog for one item. Title
 * and description come from the item, and artist, album and year come from the lookup result when
 * it is present.
 */
package com.mivorio.dev513556.app519050;

final class Radio251730TrackInfoCallback implements TrackInfoCallback {
	final Radio251730 radio;
	final AudioItem item;

	Radio251730TrackInfoCallback(Radio251730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(Radio251730.DIALOG_GETTING_TRACK_INFO);
		radio.createTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// A null result sets those three fields to empty rather than keeping the last track's
		// values.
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
		radio.measureAndLayoutTrackInfoUI();
		radio.showingTrackInfo = true;
		radio.setSystemUiVisibility();
		radio.showDialog(Radio251730.DIALOG_TRACK_INFO);
	}

}
