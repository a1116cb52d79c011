/*
 * Copies the tags read for one AudioItem into the activity's track-info fields and opens dialog 2.
 * Dialog 3 is removed and cancelledTrackInfoTask called first.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1607192060_06327d8df5 outer;
	final AudioItem item;
	
	Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback(final Shoutcastradio_1607192060_06327d8df5 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.cancelledTrackInfoTask();

		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo gives empty artist, album and year. Title and description come from the
		// item either way.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.saveTrackInfo();
		this.outer.showingTrackInfo = true;
		// setAlternativesVisibility runs after saveTrackInfo here, while the ShowTrackInfoTask
		// calls it before writing any field.
		this.outer.setAlternativesVisibility();
		this.outer.showDialog(2);
	}
}
