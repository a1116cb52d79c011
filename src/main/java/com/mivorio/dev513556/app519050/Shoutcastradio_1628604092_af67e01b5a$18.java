/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Shoutcastradio_1628604092_af67e01b5a activity;

	TrackInfoFailedRunnable(Shoutcastradio_1628604092_af67e01b5a caller) {
		this.activity = caller;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
