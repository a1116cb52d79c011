/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, clears track info, and
 * takes title and description from the item and artist, album and year from the result. It then
 * updates and refreshes the views and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263616TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Radio263616 radio;
	Radio263616TrackInfoCallback(Radio263616 afr, AudioItem audioitem)
	{
		radio = afr;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// If the lookup returned null, the three fields are set to empty strings.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The refresh follows the field writes here, while the no-lookup task refreshes before
		// them.
		radio.refreshTrackInfoViews();
		radio.showDialog(2);
	}
}
