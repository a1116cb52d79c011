/*
 * Runnable for a failed track-info fetch: closes dialog 3 and shows a long toast, opening no other
 * dialog.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628592000_0c16a29e3b_ErrorToast implements Runnable {
	/**
	 * Also the Context the toast is created with.
	 */
	final Shoutcastradio_1628592000_0c16a29e3b outer;

Shoutcastradio_1628592000_0c16a29e3b_ErrorToast(Shoutcastradio_1628592000_0c16a29e3b shoutcastradio_1628592000_0c16a29e3b) {
				outer = shoutcastradio_1628592000_0c16a29e3b;
			}

			@Override
			public final void run() {
				outer.removeDialog(3);
				// Removes dialog 3 first.
				Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
}
