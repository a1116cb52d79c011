package com.mivorio.dev513556.app519050;

/**
 * Shows the same dialog as the track info callback but without tag data. Only the title and
 * description come from item.
 */
final class Shoutcastradio_1627142155_763fcc8680_ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1627142155_763fcc8680 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetShortcutRuns();
		outer.clearItunesLinks();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTextListFromVars();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Shoutcastradio_1627142155_763fcc8680_ShowTrackInfoTask(Shoutcastradio_1627142155_763fcc8680 r1, AudioItem audioitem) {
		super();
		outer = r1;
		item = audioitem;
	}
}
