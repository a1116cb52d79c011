package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627137094_524f674224_TrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1627137094_524f674224 this$0;
	final AudioItem audioItem;

	Shoutcastradio_1627137094_524f674224_TrackInfoCallback(final Shoutcastradio_1627137094_524f674224 activity,final AudioItem audioItem)
	{
		this.this$0 = activity;
		this.audioItem =audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.clearPendingTrackInfo();
		this.this$0.trackInfoTitle = this.audioItem.title;
		// With no track info, artist, album and year are blanked so values from an earlier item
		// are not shown.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = (audioItem.description);
		// The views are updated only after every field is set, and showingTrackInfo is set before
		// the dialog is shown.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
