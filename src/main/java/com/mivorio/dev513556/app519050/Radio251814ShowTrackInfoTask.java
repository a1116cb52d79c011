/*
 * Shows Radio251814's dialog 2 for an item with no fetched metadata. clearTrackInfo and
 * resetPlayerState run before the fields change, and refreshTrackInfoViews runs once the title and
 * description are copied and the rest blanked.
 */
package com.mivorio.dev513556.app519050;

final class Radio251814ShowTrackInfoTask implements Runnable {

	final Radio251814 outer;
	final AudioItem item;
	
	Radio251814ShowTrackInfoTask(Radio251814 radio, AudioItem item)
	{
	    outer = radio;
	    this.item = item;
	}

	@Override
	public final void run()
	{
	    outer.removeDialog(3);
	    outer.clearTrackInfo();
	    outer.resetPlayerState();
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.refreshTrackInfoViews();
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
