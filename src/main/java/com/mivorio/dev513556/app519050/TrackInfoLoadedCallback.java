/*
 * Receives looked-up track info for an item, closes the progress dialog and indicator, fills the
 * owner's track-info fields from the item and the result, and opens the track-info dialog.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback {
	final Radio262677 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio262677 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Radio262677.DIALOG_GETTING_TRACK_INFO);
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// Missing info gives empty strings rather than nulls for artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Here the state reset comes after the fields and the showing flag are set, the reverse of
		// the order used when no info is available.
		owner.resetTrackInfoState();
		owner.showDialog(Radio262677.DIALOG_TRACK_INFO);
	}
}
