package com.mivorio.dev513556.app519050;

final class Radio251814TrackInfoCallback implements TrackInfoCallback {

	final Radio251814 this$0;
	final AudioItem val$item;
	
	Radio251814TrackInfoCallback(Radio251814 radio, AudioItem item)
	{
	    this$0 = radio;
	    val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
	    // item; with no track info, artist, album and year are blank.
	    this$0.removeDialog(3);
	    this$0.clearTrackInfo();
	    this$0.trackInfoTitle = val$item.title;
	    if(trackInfo != null)
	    {
	        this$0.trackInfoArtist = trackInfo.artist;
	        this$0.trackInfoAlbum = trackInfo.album;
	        this$0.trackInfoYear = trackInfo.year;
	    } else
	    {
	        this$0.trackInfoArtist = "";
	        this$0.trackInfoAlbum = "";
	        this$0.trackInfoYear = "";
	    }
	    // The Shoutcast field is always cleared for an item.
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;
	    this$0.refreshTrackInfoViews();
	    this$0.showingTrackInfo = true;
	    this$0.resetPlayerState();
	    this$0.showDialog(2);
	}
}
