/*
 * Callback that copies a TrackInfo's artist, album and year onto the radio, or empty strings when
 * it is null. Title and description come from the AudioItem; then it refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251687$TrackInfoLoaded implements TrackInfoCallback {

	Radio251687$TrackInfoLoaded(Radio251687 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this.radio.removeDialog(3);
		Radio251687.resetTrackInfoState(this.radio);
		this.radio.trackInfoTitle = item.title;
		if (trackInfo != null) {

			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;

		} else {

			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		Radio251687.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		// Unlike FallbackTrackInfo, this calls prepareTrackInfoDialog after the fields are set and
		// the views refreshed.
		Radio251687.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}

	private final Radio251687 radio;
	private final AudioItem item;
}
