/*
 * Fills radio's track-info fields from a TrackInfo result and the stored AudioItem, refreshes
 * them, prepares the dialog and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio263445 radio;
	
	final AudioItem item;

	TrackInfoLoadedCallback(Radio263445 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfoReady(final TrackInfo ti) {

    	radio.removeDialog(3);
    	
    	Radio263445.clearTrackInfo(radio);
    	
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year; title and
		// description come from the item either way.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio263445.refreshTrackInfo(radio);

		radio.showingTrackInfo = true;
		Radio263445.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	
}
