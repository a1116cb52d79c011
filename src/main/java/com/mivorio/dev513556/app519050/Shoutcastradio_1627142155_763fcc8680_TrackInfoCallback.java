/*
 * Applies a TrackInfo result for one AudioItem to the activity's trackInfo fields, rebuilds the
 * text list from them and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627142155_763fcc8680_TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1627142155_763fcc8680 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo tag) {
		outer.removeDialog(3);
		outer.resetShortcutRuns();
		outer.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings.
		if (tag != null) {
			outer.trackInfoArtist = tag.artist;
			outer.trackInfoAlbum = tag.album;
			outer.trackInfoYear = tag.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoTextListFromVars();
		outer.showingTrackInfo = true;
		// clearItunesLinks runs after updateTrackInfoTextListFromVars here, while the task calls
		// it before the fields are set.
		outer.clearItunesLinks();
		outer.showDialog(2);
	}

	Shoutcastradio_1627142155_763fcc8680_TrackInfoCallback(Shoutcastradio_1627142155_763fcc8680 r1, AudioItem audioitem) {
		super();
		outer = r1;
		item = audioitem;
	}
}
