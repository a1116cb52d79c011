package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio263468 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio263468 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * When info is null, artist, album and year are blanked, so details from an earlier track are
	 * not shown for this item.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.hasContent();
		radio.trackInfoTitle = item.title;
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
		radio.getCoverArt();
		radio.showingTrackInfo = true;
		radio.hasTrackInfo();
		radio.showDialog(2);
	}
}
