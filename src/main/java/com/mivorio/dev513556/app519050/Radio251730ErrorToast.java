/*
 * Reports a failed track info lookup on Radio251730: the getting-track-info dialog is removed,
 * then a long toast shows the failure.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251730ErrorToast implements Runnable {
	final Radio251730 radio;

	Radio251730ErrorToast(Radio251730 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio251730.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
