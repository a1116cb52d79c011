package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1607192060_06327d8df5 this$0;
	final AudioItem val$item;
	
	Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask(final Shoutcastradio_1607192060_06327d8df5 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * Same outcome as a null trackInfo in the callback, except that alternatives visibility is set
	 * before the fields are filled.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelledTrackInfoTask();
		this.this$0.setAlternativesVisibility();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.saveTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
