/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and the shoutcast field cleared.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628545633_30abf9158d$17 implements Runnable {

	final Shoutcastradio_1628545633_30abf9158d outer;
    final AudioItem item;
	
	Shoutcastradio_1628545633_30abf9158d$17(Shoutcastradio_1628545633_30abf9158d activity, AudioItem item) {
        outer = activity;
        this.item = item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.scanAndMarkStopped();
        // Unlike the TrackInfo callback, this calls scanTrackInfo before the fields are filled in
        // rather than after.
        outer.scanTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.getDescriptionFromListPosition();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
