/*
 * Applies a TrackInfo lookup result for one AudioItem to the activity's trackInfo fields,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627137094_524f674224_TrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1627137094_524f674224 outer;
	final AudioItem audioItem;

	Shoutcastradio_1627137094_524f674224_TrackInfoCallback(final Shoutcastradio_1627137094_524f674224 activity,final AudioItem audioItem)
	{
		this.outer = activity;
		this.audioItem =audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearPendingTrackInfo();
		this.outer.trackInfoTitle = this.audioItem.title;
		// With a null result, artist, album and year become empty strings, and the title and
		// description still come from the item.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = (audioItem.description);
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// Here resetTrackInfoDialog follows updateTrackInfoViews and the showingTrackInfo flag.
		this.outer.resetTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
