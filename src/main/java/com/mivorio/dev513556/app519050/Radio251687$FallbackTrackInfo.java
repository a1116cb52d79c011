/*
 * Runnable that fills the radio's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast left empty, then refreshes the views and shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev513556.app519050;

final class Radio251687$FallbackTrackInfo implements Runnable {
	Radio251687$FallbackTrackInfo(Radio251687 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		this.radio.removeDialog(3);
		Radio251687.resetTrackInfoState(this.radio);
		Radio251687.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		Radio251687.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	private final Radio251687 radio;
	private final AudioItem item;
}
