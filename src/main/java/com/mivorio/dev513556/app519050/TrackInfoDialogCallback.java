/*
 * Fills the activity's track info fields when a lookup for one item finishes, then opens dialog 2.
 * Title and description come from the item in both branches; artist, album and year come from the
 * result, and a null result leaves them empty so the dialog still opens without lookup data. The
 * Shoutcast field is cleared either way.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Shoutcastradio_1628545175_ce1a42fd82 activity;
    final AudioItem item;
    
    TrackInfoDialogCallback(
    		final Shoutcastradio_1628545175_ce1a42fd82 activity,
    		AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;    
        } else {
            activity.trackInfoArtist = ""; 
            activity.trackInfoAlbum = ""; 
            activity.trackInfoYear = "";  
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
        }
        // Fields are set before prepareTrackInfoDialog and showDialog so the dialog is built from
        // this item's values.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
	}
}
