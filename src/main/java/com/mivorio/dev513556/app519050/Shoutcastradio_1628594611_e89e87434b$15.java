/*
 * Forwards a stream-info result for one audio item to the activity through access$3100; on failure
 * it keeps the returned HTML in the activity's lastBadHtml, but only for failure codes -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628594611_e89e87434b$15 implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1628594611_e89e87434b this$0;
	final AudioItem val$audioItem;
	
	Shoutcastradio_1628594611_e89e87434b$15(Shoutcastradio_1628594611_e89e87434b activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onInfoReceived(StreamInfo streamInfo) {
		Shoutcastradio_1628594611_e89e87434b.access$3100(this.this$0, this.val$audioItem, streamInfo);
	}
	
	@Override
	public final void onFailure(String htmlString, int failureCode) {
		if (failureCode == -3 || failureCode == -1) {
			this.this$0.lastBadHtml = htmlString;
		}
	}
}
