package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Shoutcastradio_1588248484_666342c542 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Shoutcastradio_1588248484_666342c542 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is built, so the two dialogs are never shown
		// together.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so the dialog still opens with only the
		// title and the description.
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

		owner.setupTrackInfoDialog();
		owner.showingTrackInfo = true;

		owner.createTrackInfos();
		owner.showDialog(2);
	}
}
