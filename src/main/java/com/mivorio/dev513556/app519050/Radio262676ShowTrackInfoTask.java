/*
 * Shows Radio262676's dialog 2 for an item lacking fetched metadata. It runs resetTrackInfo and
 * prepareTrackInfoDialog first, then copies title and description, blanks the rest and calls
 * refreshTrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Radio262676ShowTrackInfoTask implements Runnable {
	final Radio262676 radio;
	final AudioItem item;

	Radio262676ShowTrackInfoTask(Radio262676 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
