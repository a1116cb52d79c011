/*
 * Runnable for the case where no track info is available. It closes dialog 3, keeps only the
 * item's title and description, and clears the other track fields before opening dialog 2. Unlike
 * the TrackInfo callback, it calls access$5400 before the fields are set.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628543506_76463cc162$17 implements Runnable {
	Shoutcastradio_1628543506_76463cc162$17(
			final Shoutcastradio_1628543506_76463cc162 parent,
			final AudioItem paramitem) {
		this.parent = parent;
		this.item = paramitem;
	}

	@Override
	public final void run() {
		parent.removeDialog(3);
		Shoutcastradio_1628543506_76463cc162.access$5200( parent );
    	Shoutcastradio_1628543506_76463cc162.access$5400(parent);
		parent.trackTitle = item.title;
		parent.trackArtist = "";
		parent.trackAlbum = "";
		parent.trackYear = "";
		parent.trackShoutcast = "";
		parent.trackDescription = item.description;
		Shoutcastradio_1628543506_76463cc162.access$5000( parent );
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}

	private final AudioItem item;
	private final Shoutcastradio_1628543506_76463cc162 parent;
}
