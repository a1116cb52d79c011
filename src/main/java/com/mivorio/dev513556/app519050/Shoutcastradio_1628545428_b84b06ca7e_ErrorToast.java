/*
 * Runnable that closes the owner's dialog 3 and then tells the user, by toast, that track info
 * failed.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628545428_b84b06ca7e_ErrorToast implements Runnable {

	Shoutcastradio_1628545428_b84b06ca7e_ErrorToast(
        Shoutcastradio_1628545428_b84b06ca7e owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Remove the progress dialog
		owner.removeDialog(3);
		// The owner serves as the Context the toast needs.
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Shoutcastradio_1628545428_b84b06ca7e owner;
}
