/*
 * Shows dialog 2 with track info built only from the item, after removing dialog 3 and the pending
 * status runnable. Title and description come from the item, and artist, album, year and shoutcast
 * are blanked before postTrackInfoReceived runs.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1628604092_af67e01b5a activity;

	final AudioItem item;

	ShowTrackInfoRunnable(Shoutcastradio_1628604092_af67e01b5a caller, AudioItem item) {
		this.activity = caller;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Shoutcastradio_1628604092_af67e01b5a.removeReceivingTrackInfoStatusRunnable(activity);
		Shoutcastradio_1628604092_af67e01b5a.showTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Shoutcastradio_1628604092_af67e01b5a.postTrackInfoReceived(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
