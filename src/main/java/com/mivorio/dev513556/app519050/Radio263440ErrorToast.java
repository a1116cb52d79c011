/*
 * Runnable that removes dialog 3 and then shows a long unable_to_get_track_info toast, using the
 * radio as its Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263440ErrorToast implements Runnable {

	final Radio263440 radio;

	Radio263440ErrorToast(Radio263440 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		return;
	}
}
