package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(Radio263607 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Clears the old track info view and refills it before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideTrackInfoProgressView();
		radio.trackInfoTitle = item.title;
		// With a null trackInfo the fields are cleared, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, because only the title and description come from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.removeTrackInfo();
		radio.showingTrackInfo = true;
		radio.setupTrackInfo();
		radio.showDialog(2);
	}

	private final AudioItem item;
	private final Radio263607 radio;
}
