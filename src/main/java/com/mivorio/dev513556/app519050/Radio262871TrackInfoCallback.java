package com.mivorio.dev513556.app519050;

/**
 * Fills the track info fields for the captured item and replaces the wait dialog with the track
 * info dialog.
 */
final class Radio262871TrackInfoCallback implements TrackInfoCallback {
	final Radio262871 this$0;
	final AudioItem posItem;

	Radio262871TrackInfoCallback(Radio262871 this$0, AudioItem item) {
		this.this$0 = this$0;
		posItem=item;
	}	

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: wait-for-track-info dialog
		this$0.removeDialog(3);
		this$0.removeLastDialogIfNecessary();

		this$0.trackInfoTitle = posItem.title;
		// Fields are blanked when no info arrives, so values from an earlier track are not shown.
		// Shoutcast is always cleared.
		if (trackInfo != null) {
			// We have artist, album, year.
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// We don't have artist, album, year.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = posItem.description;

		this$0.renderTrackInfoDialog();
		this$0.showingTrackInfo = true;

		this$0.setLastDialogIfShowing();
		// 2: track info dialog
		this$0.showDialog(2);
	}
	
}
