/*
 * Fills the activity's track-info fields from a TrackInfo result for one audio item, after
 * removing dialog 3, then shows dialog 2. Title and description always come from the audio item;
 * artist, album and year come from the result or are blanked when it is null, and the shoutcast
 * field is always cleared. trackInfoShowing is set before access$5400 and showDialog run.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594611_e89e87434b$16 implements TrackInfoCallback {
	final Shoutcastradio_1628594611_e89e87434b this$0;
	final AudioItem val$audioItem;
	
	Shoutcastradio_1628594611_e89e87434b$16(Shoutcastradio_1628594611_e89e87434b activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Shoutcastradio_1628594611_e89e87434b.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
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
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Shoutcastradio_1628594611_e89e87434b.access$5000(this.this$0);
		this.this$0.trackInfoShowing = true;
		Shoutcastradio_1628594611_e89e87434b.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
