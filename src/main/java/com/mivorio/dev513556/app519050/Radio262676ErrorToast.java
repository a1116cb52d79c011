/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast, with Radio262676 as its
 * Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262676ErrorToast implements Runnable {
	final Radio262676 radio;

	Radio262676ErrorToast(Radio262676 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
