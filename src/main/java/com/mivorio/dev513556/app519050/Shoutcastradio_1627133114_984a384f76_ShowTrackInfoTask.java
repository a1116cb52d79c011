/*
 * Runnable that opens dialog 2 for one AudioItem without any looked-up tag data, blanking artist,
 * album, year and shoutcast and taking the title and description from the item.
 */
package com.mivorio.dev513556.app519050;

/**
 * Same result as Shoutcastradio_1627133114_984a384f76_TrackInfoCallback with null track info, except that resetTrackInfoState runs before the fields are
 * filled.
 */
final class Shoutcastradio_1627133114_984a384f76_ShowTrackInfoTask implements Runnable {

	final Shoutcastradio_1627133114_984a384f76 owner;
	final AudioItem item;
	
	Shoutcastradio_1627133114_984a384f76_ShowTrackInfoTask(Shoutcastradio_1627133114_984a384f76 parent, final AudioItem e) { 
		owner = parent;
		item = e;
	}
	
	@Override
    public final void run() {
		// Dialog 3 is removed and hideTrackInfoProgress is called before the fields change, in the
		// same order as in the callback.
		owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
	
}
