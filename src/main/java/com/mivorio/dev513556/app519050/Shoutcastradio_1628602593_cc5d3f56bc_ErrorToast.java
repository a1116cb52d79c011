package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628602593_cc5d3f56bc_ErrorToast
    implements Runnable {
	final Shoutcastradio_1628602593_cc5d3f56bc outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Shoutcastradio_1628602593_cc5d3f56bc_ErrorToast(Shoutcastradio_1628602593_cc5d3f56bc main) {
		this.outer = main;
	}
}
