/*
 * Shows Radio251730's track info dialog for an item without lookup data, keeping the item's title
 * and description and setting every other field to an empty string.
 */
package com.mivorio.dev513556.app519050;

final class Radio251730ShowTrackInfoTask implements Runnable {
	final Radio251730 radio;
	final AudioItem item;

	Radio251730ShowTrackInfoTask(Radio251730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio251730.DIALOG_GETTING_TRACK_INFO);
		radio.createTrackInfoDialog();
		radio.setSystemUiVisibility();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only after all six fields are assigned, the same order
		// Radio251730TrackInfoCallback uses.
		radio.measureAndLayoutTrackInfoUI();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio251730.DIALOG_TRACK_INFO);
	}

}
