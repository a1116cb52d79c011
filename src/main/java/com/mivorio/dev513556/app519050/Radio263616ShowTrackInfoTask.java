/*
 * Runnable that closes dialog 3, clears track info and refreshes the views, then takes title and
 * description from the captured item. It blanks artist, album, year and shoutcast, updates the
 * views and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263616ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Radio263616 radio;
	Radio263616ShowTrackInfoTask(Radio263616 afr, AudioItem audioitem)
	{
		radio = afr;
		item = audioitem;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoViews();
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
}
