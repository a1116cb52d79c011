package com.mivorio.dev513556.app519050;

/**
 * Fallback that shows the track info dialog with only the item's title and description; artist,
 * album, year and shoutcast are blanked.
 */
final class Radio262871ShowTrackInfoTask implements Runnable {
	final Radio262871 this$0;
	final AudioItem posItem;

	Radio262871ShowTrackInfoTask(Radio262871 this$0, AudioItem item) {
		this.this$0 = this$0;
		posItem=item;
	}
	
	@Override
	public final void run() {
		// 3: wait-for-track-info dialog
		this$0.removeDialog(3);
		this$0.removeLastDialogIfNecessary();

		this$0.setLastDialogIfShowing();

		this$0.trackInfoTitle = posItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = posItem.description;

		this$0.renderTrackInfoDialog();
		this$0.showingTrackInfo = true;
		// 2: track info dialog
		this$0.showDialog(2);
	}
}
