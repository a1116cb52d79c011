package com.mivorio.dev513556.app519050;

final class Radio251814ShowTrackInfoTask implements Runnable {

	final Radio251814 this$0;
	final AudioItem val$item;
	
	Radio251814ShowTrackInfoTask(Radio251814 radio, AudioItem item)
	{
	    this$0 = radio;
	    val$item = item;
	}

	@Override
	public final void run()
	{
	    // Same display as the track info callback, but with every lookup field blank.
	    this$0.removeDialog(3);
	    this$0.clearTrackInfo();
	    this$0.resetPlayerState();
	    this$0.trackInfoTitle = val$item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;
	    // Fields must be set before this refresh, or the views show stale values.
	    this$0.refreshTrackInfoViews();
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
