/*
 * Runnable that opens the track-info dialog for an item using only the item's own title and
 * description, with every other field blanked.
 */
package com.mivorio.dev513556.app519050;

final class ShoutcastTrackInfoFallback
		implements Runnable {

	final Shoutcastradio_1628604830_75d3e3a8a6 owner;
	final AudioItem item;
	
	ShoutcastTrackInfoFallback(Shoutcastradio_1628604830_75d3e3a8a6 owner, AudioItem _item) {
		super();
		this.owner = owner;
		this.item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		// The state is reset before the fields are filled here, whereas the callback resets it
		// after preparing the dialog.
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
