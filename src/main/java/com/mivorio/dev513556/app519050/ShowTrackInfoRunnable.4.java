package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio263608 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio263608 Radio263608, AudioItem audioItem) {
		radio = Radio263608;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio263608.access$5200(radio);
		Radio263608.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// Shows the item's own title and description with the other fields blank, without track
		// info.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio263608.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
