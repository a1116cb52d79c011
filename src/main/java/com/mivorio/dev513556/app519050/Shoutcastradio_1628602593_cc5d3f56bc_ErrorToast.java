/*
 * Runnable kept with its activity; each run removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628602593_cc5d3f56bc_ErrorToast
    implements Runnable {
	final Shoutcastradio_1628602593_cc5d3f56bc outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Shoutcastradio_1628602593_cc5d3f56bc_ErrorToast(Shoutcastradio_1628602593_cc5d3f56bc main) {
		this.outer = main;
	}
}
