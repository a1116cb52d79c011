package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608032455_fd182cf520_ErrorToast implements Runnable {

	/** Outer class instance. */
    final Shoutcastradio_1608032455_fd182cf520 outer;

    /**
	 * Instantiates a new Shoutcastradio_1608032455_fd182cf520_ErrorToast.
	 *
	 * @param outer outer class instance
	 */
	Shoutcastradio_1608032455_fd182cf520_ErrorToast(final Shoutcastradio_1608032455_fd182cf520 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
    	// Dialog 3 is closed with only a toast. The track fields and showingTrackInfo stay
    	// unchanged.
    	outer.removeDialog(3);

        // Tell the user that the track info could not be acquired.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
