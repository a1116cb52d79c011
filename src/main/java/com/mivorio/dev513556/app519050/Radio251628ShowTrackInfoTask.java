/*
 * Shows Radio251628's track info for one item without looked-up details. It drops dialog 3 and the
 * progress, fills the fields from the item, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251628ShowTrackInfoTask implements Runnable {
	final Radio251628 outer;
	final AudioItem item;

	Radio251628ShowTrackInfoTask(Radio251628 radio251628, AudioItem item) {
		this.outer = radio251628;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		// The fields the item cannot supply are set to empty, so nothing from a previous track is
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
