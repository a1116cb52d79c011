/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627137094_524f674224_ShowTrackInfoTask implements Runnable
{
	final Shoutcastradio_1627137094_524f674224 outer;
	final AudioItem audioItem;

	Shoutcastradio_1627137094_524f674224_ShowTrackInfoTask(final Shoutcastradio_1627137094_524f674224 activity, final AudioItem audioItem)
	{
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearPendingTrackInfo();
		// clearPendingTrackInfo and resetTrackInfoDialog both run before the fields are written,
		// while the callback calls resetTrackInfoDialog only after updateTrackInfoViews.
		this.outer.resetTrackInfoDialog();
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = (audioItem.description);
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
