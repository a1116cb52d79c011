/*
 * Shows Radio251785's dialog 2 for an item with no fetched metadata. It removes dialog 3, hides
 * progress and resets state, then copies title and description from the item and blanks the rest.
 */
package com.mivorio.dev513556.app519050;

final class Radio251785ShowTrackInfoTask implements Runnable {
	final Radio251785 outer;
	final AudioItem item;

	Radio251785ShowTrackInfoTask(Radio251785 outer, AudioItem itm) {
		this.outer = outer;
		item = itm;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
