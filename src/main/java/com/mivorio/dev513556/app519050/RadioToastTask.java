/*
 * Runnable that closes the "getting info" dialog and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class RadioToastTask implements Runnable {

	final Radio262679 radio;
	
	RadioToastTask(Radio262679 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Close the "getting info" dialog
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
