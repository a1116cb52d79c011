/*
 * Receives fetched TrackInfo for one item, removes dialog 3, hides progress and shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from trackInfo, or
 * are blanked when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFetchCallback implements TrackInfoCallback {

	final Shoutcastradio_1628604092_af67e01b5a activity;

	final AudioItem item;

	TrackInfoFetchCallback(Shoutcastradio_1628604092_af67e01b5a caller, AudioItem item) {
		this.activity = caller;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
