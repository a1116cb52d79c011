package com.mivorio.dev513556.app519050;

/**
 * Fills the owner's track fields for one item once track info arrives, then shows dialog 2.
 */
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
		owner.removeDialog(3);
		Radio262677.access$5200(owner);
		owner.trackTitle = item.title;
		// Missing info gives empty strings rather than nulls for artist, album and genre.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Radio262677.access$5000(owner);
		// The flag is set only after every track field has been assigned.
		owner.trackInfoReady = true;
		Radio262677.access$5400(owner);
		owner.showDialog(2);
	}
}
