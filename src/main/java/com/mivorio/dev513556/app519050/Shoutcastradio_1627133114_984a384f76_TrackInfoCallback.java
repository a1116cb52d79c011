/*
 * Called with a TrackInfo lookup result; the owner's trackInfo fields take the item's title and
 * description plus the result's artist, album and year, and then prepareTrackInfoDialog and
 * resetTrackInfoState run before dialog 2 opens.
 */
package com.mivorio.dev513556.app519050;

/**
 * Fills the owner's track info fields for item and shows dialog 2.
 */
final class Shoutcastradio_1627133114_984a384f76_TrackInfoCallback implements TrackInfoCallback {

	final Shoutcastradio_1627133114_984a384f76 owner;
	final AudioItem item;
	
	Shoutcastradio_1627133114_984a384f76_TrackInfoCallback(Shoutcastradio_1627133114_984a384f76 parent, final AudioItem e) { 
		owner = parent; 
		item = e;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
        owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings instead of leaving earlier
        // values in place.
        if (ti != null) {
        	owner.trackInfoArtist = ti.artist;
        	owner.trackInfoAlbum = ti.album;
        	owner.trackInfoYear = ti.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
		owner.showDialog(2);
    }
}
