/*
 * Copies a TrackInfo result into Radio251814's fields for one AudioItem and shows dialog 2. A null
 * result blanks artist, album and year, and title and description come from the item.
 */
package com.mivorio.dev513556.app519050;

final class Radio251814TrackInfoCallback implements TrackInfoCallback {

	final Radio251814 outer;
	final AudioItem item;
	
	Radio251814TrackInfoCallback(Radio251814 radio, AudioItem item)
	{
	    outer = radio;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    outer.removeDialog(3);
	    outer.clearTrackInfo();
	    outer.trackInfoTitle = item.title;
	    if(trackInfo != null)
	    {
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
	    } else
	    {
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.refreshTrackInfoViews();
	    outer.showingTrackInfo = true;
	    // resetPlayerState comes after the fields and flag are set here, whereas
	    // Radio251814ShowTrackInfoTask runs it before them.
	    outer.resetPlayerState();
	    outer.showDialog(2);
	}
}
