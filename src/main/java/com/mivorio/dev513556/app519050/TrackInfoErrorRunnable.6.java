/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Shoutcastradio_1588248484_666342c542 owner;

	TrackInfoErrorRunnable(Shoutcastradio_1588248484_666342c542 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
