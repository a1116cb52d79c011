/*
 * Fills the owner's track-info fields from the metadata delivered for one audio item, then
 * replaces dialog 3 with dialog 2 to show them.
 */
package com.mivorio.dev513556.app519050;

final class ShoutcastTrackInfoCallback
		implements TrackInfoCallback {

	final Shoutcastradio_1628604830_75d3e3a8a6 owner;
	final AudioItem item;

	ShoutcastTrackInfoCallback(Shoutcastradio_1628604830_75d3e3a8a6 owner, AudioItem _item) {
		super();
		this.owner = owner;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog: the title and description come from the item, and
		// artist, album and year become empty strings rather than null.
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
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
