/*
 * Runnable that removes dialog 3 from the Shoutcastradio_1607192060_06327d8df5 activity and then
 * shows the unable_to_get_track_info message as a long Toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607192060_06327d8df5_ErrorToast implements Runnable {
	final Shoutcastradio_1607192060_06327d8df5 outer;
	
	Shoutcastradio_1607192060_06327d8df5_ErrorToast(final Shoutcastradio_1607192060_06327d8df5 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
