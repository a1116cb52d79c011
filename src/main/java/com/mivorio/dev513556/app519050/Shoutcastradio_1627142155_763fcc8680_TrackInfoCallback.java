package com.mivorio.dev513556.app519050;

/**
 * Closes dialog 3 and opens dialog 2 with track details. A null tag leaves artist, album and year
 * as empty strings, not null.
 */
final class Shoutcastradio_1627142155_763fcc8680_TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1627142155_763fcc8680 this$0;
	final AudioItem val$ai;

	@Override
	public final void onTrackInfo(TrackInfo tag) {
		this$0.removeDialog(3);
		this$0.resetShortcutRuns();
		this$0.trackInfoTitle = val$ai.title;
		if (tag != null) {
			this$0.trackInfoArtist = tag.artist;
			this$0.trackInfoAlbum = tag.album;
			this$0.trackInfoYear = tag.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		// All trackInfo fields are assigned before this call so the list is built from the new
		// values.
		this$0.updateTrackInfoTextListFromVars();
		this$0.showingTrackInfo = true;
		this$0.clearItunesLinks();
		this$0.showDialog(2);
	}

	Shoutcastradio_1627142155_763fcc8680_TrackInfoCallback(Shoutcastradio_1627142155_763fcc8680 r1, AudioItem audioitem) {
		super();
		this$0 = r1;
		val$ai = audioitem;
	}
}
