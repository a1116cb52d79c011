/*
 * Fills the owner's track-info fields when a lookup completes. Title and description come from the
 * held item, and artist, album and year come from the TrackInfo, or are empty strings when it is
 * null. Views are refreshed after the fields are set, then dialog 2 replaces dialog 3.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Shoutcastradio_1628592295_d6cb19839b owner;
	final AudioItem item;

	TrackInfoReadyCallback(final Shoutcastradio_1628592295_d6cb19839b owner,
			final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null){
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
		owner.updatePlaybackUi();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
