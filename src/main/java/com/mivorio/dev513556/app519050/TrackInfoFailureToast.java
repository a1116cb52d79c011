/*
 * When run, removes dialog 3 from the given context and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Shoutcastradio_1607274185_9bc5a4c078 outer;

	TrackInfoFailureToast(final Shoutcastradio_1607274185_9bc5a4c078 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
