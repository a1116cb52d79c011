/*
 * Removes dialog 3 from Radio251628 and shows a long toast from the unable_to_get_track_info
 * string, using the radio as the Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251628ErrorToast implements Runnable {
	final Radio251628 outer;

	Radio251628ErrorToast(Radio251628 radio251628) {
		this.outer = radio251628;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
