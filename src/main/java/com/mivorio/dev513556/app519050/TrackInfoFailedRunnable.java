/*
 * Handles a failed track-info fetch: removes dialog 3 from radio, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio263445 radio;

	TrackInfoFailedRunnable(Radio263445 r) {
		radio = r;
	}
	
	@Override
	public final void run() {

    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
