package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607192060_06327d8df5_ErrorToast implements Runnable {
	final Shoutcastradio_1607192060_06327d8df5 this$0;
	
	Shoutcastradio_1607192060_06327d8df5_ErrorToast(final Shoutcastradio_1607192060_06327d8df5 this$0) {
		this.this$0 = this$0;
	}
	
	/**
	 * Only removes the dialog and shows a long toast. The track fields and showingTrackInfo are
	 * left as they were.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
