/*
 * Closes dialog 3 on the activity, runs its access$5200 and access$5400 helpers, then fills the
 * track info fields from the item alone: title and description come from it while artist, album,
 * year and the Shoutcast field are set to empty strings. After access$5000 it marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1628545175_ce1a42fd82 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(
    		final Shoutcastradio_1628545175_ce1a42fd82 activity,
    		AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void run() {
	    activity.removeDialog(3);
		Shoutcastradio_1628545175_ce1a42fd82.access$5200(activity);
		Shoutcastradio_1628545175_ce1a42fd82.access$5400(activity);
		
		// Reset variables
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Shoutcastradio_1628545175_ce1a42fd82.access$5000(activity);
		
		activity.showingTrackInfo = true;		
		activity.showDialog(2);
    }
}
