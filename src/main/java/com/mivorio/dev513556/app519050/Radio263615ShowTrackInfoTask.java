/*
 * Runnable that closes dialog 3, clears and prepares track info, and takes title and description
 * from the captured item. It blanks artist, album, year and shoutcast, updates the views, marks
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263615ShowTrackInfoTask implements Runnable
{

	Radio263615ShowTrackInfoTask( Radio263615 radio263615, AudioItem audioitem)
	{
		radio = radio263615;
        item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio263615 radio;
	final AudioItem item;
}
