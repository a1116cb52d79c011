/*
 * Puts a TrackInfo lookup result for one AudioItem into Radio251785's fields and shows dialog 2. A
 * null result leaves artist, album and year empty, while title and description always come from
 * the item.
 */
package com.mivorio.dev513556.app519050;

final class Radio251785TrackInfoCallback implements TrackInfoCallback {
	final Radio251785 outer;
	final AudioItem item;

	Radio251785TrackInfoCallback(Radio251785 outer, AudioItem itm) {
		this.outer = outer;
		item = itm;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = this.item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		// resetTrackInfoState runs here after the fields are filled, whereas
		// Radio251785ShowTrackInfoTask runs it before.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
