/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251687$TrackInfoError implements Runnable {

	Radio251687$TrackInfoError(Radio251687 radio) {

		this.radio = radio;
	}

	@Override
	public final void run() {

		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio251687 radio;
}
