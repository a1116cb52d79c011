/*
 * Runnable that opens dialog 2 for one item with no fetched data, filling title and description
 * from the item and blanking every other track field.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628592000_0c16a29e3b_ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1628592000_0c16a29e3b outer;
	final AudioItem item;

	Shoutcastradio_1628592000_0c16a29e3b_ShowTrackInfoTask(Shoutcastradio_1628592000_0c16a29e3b shoutcastradio_1628592000_0c16a29e3b, AudioItem audioitem) {
		outer = shoutcastradio_1628592000_0c16a29e3b;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		// Runs before the fields are set; the callback path calls it after prepareTrackInfoDialog
		// instead.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
