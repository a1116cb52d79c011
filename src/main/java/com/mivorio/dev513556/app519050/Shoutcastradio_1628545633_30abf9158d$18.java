/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628545633_30abf9158d$18 implements Runnable {

	final Shoutcastradio_1628545633_30abf9158d outer;
	
	Shoutcastradio_1628545633_30abf9158d$18(Shoutcastradio_1628545633_30abf9158d activity) {
        outer = activity;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
