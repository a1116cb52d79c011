/*
 * Runnable that removes the owner's managed dialog 3 and shows a long toast with
 * unable_to_get_track_info, signalling that the track info lookup failed.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627133114_984a384f76_ErrorToast implements Runnable {

		final Shoutcastradio_1627133114_984a384f76 owner;
	
		Shoutcastradio_1627133114_984a384f76_ErrorToast(Shoutcastradio_1627133114_984a384f76 parent) {
			owner = parent;
		}
	
		@Override
        public final void run() {
			owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
		
	}
