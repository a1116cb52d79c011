package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602593_cc5d3f56bc_ShowTrackInfoTask
    implements Runnable {
	final Shoutcastradio_1628602593_cc5d3f56bc this$0;

	final AudioItem val$item;

	/**
	 * Shows the same track dialog but with no track data. Only the title and description come from
	 * the item, and the other fields are blanked.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		this$0.resetTrackInfoState();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.fillTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Shoutcastradio_1628602593_cc5d3f56bc_ShowTrackInfoTask
    (Shoutcastradio_1628602593_cc5d3f56bc main, AudioItem item) {
		this.this$0 = main;
		this.val$item = item;
	}
}
