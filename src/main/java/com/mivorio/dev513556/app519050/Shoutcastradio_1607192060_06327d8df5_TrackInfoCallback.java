package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1607192060_06327d8df5 this$0;
	final AudioItem val$item;
	
	Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback(final Shoutcastradio_1607192060_06327d8df5 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * A null trackInfo blanks artist, album and year instead of keeping the previous values. The
	 * shoutcast field is always cleared. The info is saved before the dialog is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.cancelledTrackInfoTask();

		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.saveTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.setAlternativesVisibility();
		this.this$0.showDialog(2);
	}
}
