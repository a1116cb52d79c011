/*
 * Shows dialog 2 for posItem without fetched metadata, setting every field but title and
 * description to empty before renderTrackInfoDialog.
 */
package com.mivorio.dev513556.app519050;

final class Radio262871ShowTrackInfoTask implements Runnable {
	final Radio262871 outer;
	final AudioItem posItem;

	Radio262871ShowTrackInfoTask(Radio262871 outer, AudioItem item) {
		this.outer = outer;
		posItem=item;
	}
	
	@Override
	public final void run() {
		// 3: wait-for-track-info dialog
		outer.removeDialog(3);
		// Here removeLastDialogIfNecessary and setLastDialogIfShowing both run before the fields
		// are set.
		outer.removeLastDialogIfNecessary();

		outer.setLastDialogIfShowing();

		outer.trackInfoTitle = posItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = posItem.description;

		outer.renderTrackInfoDialog();
		outer.showingTrackInfo = true;
		// 2: track info dialog
		outer.showDialog(2);
	}
}
