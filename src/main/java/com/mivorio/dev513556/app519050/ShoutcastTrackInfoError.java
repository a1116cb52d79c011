/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class ShoutcastTrackInfoError implements Runnable {
	final Shoutcastradio_1628604830_75d3e3a8a6 owner;
	
	ShoutcastTrackInfoError(Shoutcastradio_1628604830_75d3e3a8a6 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
