/*
 * Handles one item's track-info result: closes dialog 3, fills artist, album and year from the
 * result, title and description from the item, then opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628592000_0c16a29e3b_TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1628592000_0c16a29e3b outer;
	final AudioItem item;

	Shoutcastradio_1628592000_0c16a29e3b_TrackInfoCallback(Shoutcastradio_1628592000_0c16a29e3b shoutcastradio_1628592000_0c16a29e3b, AudioItem audioitem) {
		outer = shoutcastradio_1628592000_0c16a29e3b;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = item.title;
				
		// A null result still opens dialog 2, with these three fields blanked so an earlier item's
		// values do not linger.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Cleared whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
