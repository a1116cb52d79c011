/*
 * Runnable that removes dialog 3, then opens dialog 2 for one captured item, showing only its
 * title and description while artist, album, year and Shoutcast stay empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Radio263444ShowTrackInfoTask implements Runnable {

	final Radio263444 radio;
	final AudioItem item;

	Radio263444ShowTrackInfoTask(Radio263444 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.restoreLastAudioStatusMessage();
		radio.finishLoadingTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.scrubTrackInfoDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
