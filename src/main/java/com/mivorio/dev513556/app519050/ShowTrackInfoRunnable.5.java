/*
 * Shows the track info dialog for an AudioItem using only its title and description, blanking the
 * artist, album, year and shoutcast fields after clearing old info and removing dialog 3;
 * showingTrackInfo is set before dialog 2 is shown.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1588248484_666342c542 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Shoutcastradio_1588248484_666342c542 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.createTrackInfos();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
