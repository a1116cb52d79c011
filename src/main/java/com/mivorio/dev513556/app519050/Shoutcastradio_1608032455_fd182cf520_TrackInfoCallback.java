package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608032455_fd182cf520_TrackInfoCallback implements TrackInfoCallback {

	/** Outer class instance. */
    final Shoutcastradio_1608032455_fd182cf520 outer;

    /** {@link AudioItem} for which to show the track info dialog. */
    final AudioItem item;

    /**
     * Instantiates a new Shoutcastradio_1608032455_fd182cf520_TrackInfoCallback.
     *
     * @param outer outer class instance
     * @param item {@link AudioItem} for which to show the track info dialog
     */
    Shoutcastradio_1608032455_fd182cf520_TrackInfoCallback(final Shoutcastradio_1608032455_fd182cf520 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    	outer.removeDialog(3);

    	outer.hideTrackInfoProgress();

        if (trackInfo != null) {
            // The title always comes from the item, even when track info is available.
            outer.trackTitle = item.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else {
            // Could not acquire track info. Show at least the default stuff.
            outer.trackTitle = item.title;
            // Empty strings rather than nulls, so the dialog does not keep values from a previous
            // track.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // Always hide Shoutcast info when finishing with track info.
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;

        outer.prepareTrackInfoDialog();
        // The flag is set before resetTrackInfoState and showDialog(2) run.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();

        outer.showDialog(2);
	}

}
