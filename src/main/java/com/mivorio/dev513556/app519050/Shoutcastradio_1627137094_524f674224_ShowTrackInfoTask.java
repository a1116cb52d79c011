package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627137094_524f674224_ShowTrackInfoTask implements Runnable
{
	final Shoutcastradio_1627137094_524f674224 this$0;
	final AudioItem audioItem;

	Shoutcastradio_1627137094_524f674224_ShowTrackInfoTask(final Shoutcastradio_1627137094_524f674224 activity, final AudioItem audioItem)
	{
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.clearPendingTrackInfo();
		this.this$0.resetTrackInfoDialog();
		// Same result as a lookup with no track info. Only the title and description come from the
		// item, and every other field is blanked.
		this.this$0.trackInfoTitle = this.audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = (audioItem.description);
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
