package com.mivorio.dev513556.app519050;

// Shows the track information dialog with the title and description only.
final class Shoutcastradio_1628545428_b84b06ca7e_ShowTrackInfoTask implements Runnable {
    final AudioItem item;

    Shoutcastradio_1628545428_b84b06ca7e_ShowTrackInfoTask(
        Shoutcastradio_1628545428_b84b06ca7e owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Leaves the owner's fields the same as the Shoutcastradio_1628545428_b84b06ca7e_TrackInfoCallback callback does when trackInfo is null, except
	 * for call order.
	 */
	@Override
	public final void run() {
        // Remove the progress dialog.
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

	final Shoutcastradio_1628545428_b84b06ca7e owner;
}
