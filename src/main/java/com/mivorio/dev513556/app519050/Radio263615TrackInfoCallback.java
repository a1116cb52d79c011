/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, clears track info, and
 * takes title and description from the item and artist, album and year from the result. It then
 * updates the views, prepares track info and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263615TrackInfoCallback implements TrackInfoCallback
{

	Radio263615TrackInfoCallback( Radio263615 radio263615, AudioItem audioitem)
	{
		radio = radio263615;
        item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo)
	{
	    radio.removeDialog(3);
	    radio.clearTrackInfo();
	    
	    radio.trackInfoTitle = item.title;
	    // A null result gives empty strings for artist, album and year.
	    if (trackinfo != null) {
	    	radio.trackInfoArtist = trackinfo.artist;
	    	radio.trackInfoAlbum = trackinfo.album;
	    	radio.trackInfoYear = trackinfo.year;
	     } else {
	    	radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
	    	radio.trackInfoYear = "";
	     }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.updateTrackInfoViews();
	    radio.showingTrackInfo = true;
	    // prepareTrackInfo comes after the fields here, but before them in the no-lookup task.
	    radio.prepareTrackInfo();
	    radio.showDialog(2);
	}

	final Radio263615 radio;
	final AudioItem item;
}
