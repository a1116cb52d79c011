package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio263608 radio;

	TrackInfoFailedRunnable(Radio263608 Radio263608) {
		radio = Radio263608;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as on success.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
