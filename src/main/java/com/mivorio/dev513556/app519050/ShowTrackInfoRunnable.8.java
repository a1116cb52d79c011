/*
 * Removes dialog 3 and refreshes the track-info views before setting the fields. The fields get
 * the item's title and description, with artist, album, year and shoutcast blank. It then marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1628592295_d6cb19839b owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Shoutcastradio_1628592295_d6cb19839b owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaybackUi();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
