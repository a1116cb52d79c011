/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251813RemoveDialogTask implements Runnable {
	
	final Radio251813 radio;
	
	Radio251813RemoveDialogTask(Radio251813 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
