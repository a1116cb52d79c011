/*
 * Sets up the same track-info fields as the TrackInfo callback but with no result: removes dialog
 * 3, blanks artist, album, year and shoutcast, copies title and description from the audio item,
 * sets trackInfoShowing and shows dialog 2. Here access$5400 runs before the fields are set.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594611_e89e87434b$17 implements Runnable {
	final Shoutcastradio_1628594611_e89e87434b this$0;
	final AudioItem val$audioItem;
	
	Shoutcastradio_1628594611_e89e87434b$17(Shoutcastradio_1628594611_e89e87434b activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Shoutcastradio_1628594611_e89e87434b.access$5200(this.this$0);
		Shoutcastradio_1628594611_e89e87434b.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Shoutcastradio_1628594611_e89e87434b.access$5000(this.this$0);
		this.this$0.trackInfoShowing = true;
		this.this$0.showDialog(2);
	}
}
