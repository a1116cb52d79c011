package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio263608 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback( Radio263608 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info ) {
		radio.removeDialog( 3 );
		Radio263608.access$5200( radio );
		radio.trackInfoTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year blank rather than null.
		if ( info != null ) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, whatever info holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio263608.access$5000( radio );
		radio.showingTrackInfo = true;
		Radio263608.access$5400( radio );
		radio.showDialog( 2 );
	}
}
