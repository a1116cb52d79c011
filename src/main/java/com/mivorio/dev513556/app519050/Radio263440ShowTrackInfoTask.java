/*
 * Runnable that closes dialog 3, hides track info and enables sharing. It fills the track-info
 * fields from the captured item, with artist, album, year and shoutcast blank, inserts them into
 * the favourites view and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263440ShowTrackInfoTask implements Runnable {

	final Radio263440 radio;
	final AudioItem item;

	Radio263440ShowTrackInfoTask(Radio263440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfo();
		radio.enableShareButton();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.insertTrackInfoIntoFavouritesView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
}
