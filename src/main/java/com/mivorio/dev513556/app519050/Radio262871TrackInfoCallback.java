/*
 * Copies a TrackInfo result and posItem's title and description into Radio262871's fields, then
 * renders and shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262871TrackInfoCallback implements TrackInfoCallback {
	final Radio262871 outer;
	final AudioItem posItem;

	Radio262871TrackInfoCallback(Radio262871 outer, AudioItem item) {
		this.outer = outer;
		posItem=item;
	}	

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: wait-for-track-info dialog
		outer.removeDialog(3);
		outer.removeLastDialogIfNecessary();

		outer.trackInfoTitle = posItem.title;
		if (trackInfo != null) {
			// We have artist, album, year.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// We don't have artist, album, year.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = posItem.description;

		outer.renderTrackInfoDialog();
		outer.showingTrackInfo = true;

		// setLastDialogIfShowing runs after rendering and the flag here, while
		// Radio262871ShowTrackInfoTask calls it before the fields are set.
		outer.setLastDialogIfShowing();
		// 2: track info dialog
		outer.showDialog(2);
	}
	
}
