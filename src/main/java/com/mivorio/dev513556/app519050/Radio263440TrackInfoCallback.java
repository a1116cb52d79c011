/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3 and hides track info,
 * takes title and description from the item and artist, album and year from the result, inserts
 * the fields into the favourites view and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263440TrackInfoCallback implements TrackInfoCallback {

	final Radio263440 radio;
	final AudioItem item;

	Radio263440TrackInfoCallback(Radio263440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideTrackInfo();
		radio.trackInfoTitle = item.title;
		// If the result is null, artist, album and year become empty strings.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.insertTrackInfoIntoFavouritesView();
		radio.showingTrackInfo = true;
		// Sharing is enabled here after the fields are filled, whereas the no-lookup task enables
		// it before filling them.
		radio.enableShareButton();
		radio.showDialog(2);
		return;
	}
}
