/*
 * Track-info callback that closes dialog 3 and calls two parent helpers. It then fills the
 * parent's track fields from the item and the returned TrackInfo, marks the info as shown, calls
 * one more helper and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628543506_76463cc162$16 implements TrackInfoCallback {
	Shoutcastradio_1628543506_76463cc162$16( final Shoutcastradio_1628543506_76463cc162 parent,
			final AudioItem paramitem ) {
		this.parent = parent;
		this.item = paramitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		parent.removeDialog(3);
		Shoutcastradio_1628543506_76463cc162.access$5200( parent );
		parent.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if ( trackInfo != null ) {
			parent.trackArtist = trackInfo.artist;
			parent.trackAlbum = trackInfo.album;
			parent.trackYear = trackInfo.year;
		} else {
			parent.trackArtist = "";
			parent.trackAlbum = "";
			parent.trackYear = "";
		}
		parent.trackShoutcast = "";
		parent.trackDescription = item.description;
		Shoutcastradio_1628543506_76463cc162.access$5000( parent );
		parent.showingTrackInfo = true;
    	Shoutcastradio_1628543506_76463cc162.access$5400(parent);
		parent.showDialog(2);
	}

	private final AudioItem item;
	private final Shoutcastradio_1628543506_76463cc162 parent;
}
