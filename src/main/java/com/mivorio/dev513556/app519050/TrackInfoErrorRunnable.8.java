/*
 * Removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info string,
 * using the owner as the Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1628592295_d6cb19839b owner;

	TrackInfoErrorRunnable(final Shoutcastradio_1628592295_d6cb19839b owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
