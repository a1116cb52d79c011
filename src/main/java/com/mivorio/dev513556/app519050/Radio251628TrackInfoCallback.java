/*
 * Fills Radio251628's track info from a lookup result for one item and shows dialog 2. Title and
 * description come from the item, and the other details come from the result when it is present.
 */
package com.mivorio.dev513556.app519050;

final class Radio251628TrackInfoCallback implements TrackInfoCallback {
	final Radio251628 outer;
	final AudioItem item;

	Radio251628TrackInfoCallback(Radio251628 radio251628, AudioItem item) {
		this.outer = radio251628;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty rather than leaving the last track's
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
