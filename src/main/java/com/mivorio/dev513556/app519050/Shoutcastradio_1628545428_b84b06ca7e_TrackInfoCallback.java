package com.mivorio.dev513556.app519050;

// Fills in and shows the track information dialog once the track info request has finished.
final class Shoutcastradio_1628545428_b84b06ca7e_TrackInfoCallback implements TrackInfoCallback {


	Shoutcastradio_1628545428_b84b06ca7e_TrackInfoCallback(
        Shoutcastradio_1628545428_b84b06ca7e owner,
        AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackInfo clears artist, album and year to empty strings, so values from an earlier
	 * track are not shown. The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the progress dialog.
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		// Update track info variables
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Without track info, only the title and description are shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		// All track info fields are set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		// Show the track info dialog
		owner.showDialog(2);
	}

	final Shoutcastradio_1628545428_b84b06ca7e owner;
	final AudioItem item;
}
