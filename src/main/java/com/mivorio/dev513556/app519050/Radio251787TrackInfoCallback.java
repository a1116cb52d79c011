/*
 * Fills Radio251787's track info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2. A null TrackInfo gives empty artist, album and year, and shoutcast is always empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio251787TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio251787 radio;
	final AudioItem item;

	Radio251787TrackInfoCallback(Radio251787 r, AudioItem i)
	{
		super();
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
      radio.removeDialog(3);
      
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      if( trackInfo != null )
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      // prepareTrackInfoDialog runs here after the fields and flag are set, while
      // Radio251787ShowTrackInfoTask calls it before setting them.
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);   
	}
}
