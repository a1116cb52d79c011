/*
 * Receives fetched track info for one AudioItem and shows it in Radio251629's track-info dialog.
 * It removes the progress dialog, fills the trackInfo fields from the item and the result, then
 * refreshes and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

/**
 * We've got track info.
 *
 */
final class Radio251629TrackInfoCallback implements TrackInfoCallback {

	final Radio251629 outer;
	final AudioItem item;
	
	Radio251629TrackInfoCallback(Radio251629 outer_,
								 AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3: getting track info, dialog 2: track info
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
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
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoState();
        outer.showDialog(2);
	}

}
