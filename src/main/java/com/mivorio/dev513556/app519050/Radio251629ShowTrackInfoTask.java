package com.mivorio.dev513556.app519050;

/**
 * Shows the track info dialog without fetched track info.
 * 
 */
final class Radio251629ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Radio251629 outer;
	
	Radio251629ShowTrackInfoTask(Radio251629 outer_,
								 AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info, dialog 2: track info
		outer.removeDialog(3);
		outer.resetTrackInfo();
        outer.clearTrackInfoState();
        // Nothing was fetched, so only title and description come from the item; every other field
        // is empty.
        outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
