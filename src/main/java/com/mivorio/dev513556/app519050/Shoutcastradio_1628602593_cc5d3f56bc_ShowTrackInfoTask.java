/*
 * Runnable that opens dialog 2 showing only the item's title and description, with artist, album,
 * year and the shoutcast field emptied. resetTrackInfoState runs before any info field is filled.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602593_cc5d3f56bc_ShowTrackInfoTask
    implements Runnable {
	final Shoutcastradio_1628602593_cc5d3f56bc outer;

	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.resetTrackInfoState();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		// fillTrackInfo comes only after all six info fields are assigned.
		outer.fillTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Shoutcastradio_1628602593_cc5d3f56bc_ShowTrackInfoTask
    (Shoutcastradio_1628602593_cc5d3f56bc main, AudioItem item) {
		this.outer = main;
		this.item = item;
	}
}
