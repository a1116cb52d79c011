package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608032455_fd182cf520_ShowTrackInfoTask implements Runnable {

	/** Outer class instance. */
    final Shoutcastradio_1608032455_fd182cf520 outer;

    /** {@link AudioItem} for which to show the track info dialog. */
    final AudioItem item;

    /**
	 * Instantiates a new Shoutcastradio_1608032455_fd182cf520_ShowTrackInfoTask.
	 *
	 * @param outer outer class instance
     * @param item {@link AudioItem} for which to show the track info dialog
	 */
	Shoutcastradio_1608032455_fd182cf520_ShowTrackInfoTask(final Shoutcastradio_1608032455_fd182cf520 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
	public final void run() {
    	// Dialog 3 is removed first, then dialog 2 is shown with only the item's own title and
    	// description.
    	outer.removeDialog(3);

    	outer.hideTrackInfoProgress();

        outer.resetTrackInfoState();
        outer.trackTitle = item.title;

        // The artist, album, year and Shoutcast fields are cleared so no earlier track's values
        // remain.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
