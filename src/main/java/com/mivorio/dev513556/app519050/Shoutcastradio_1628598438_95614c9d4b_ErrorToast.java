/*
 * Runnable holding the activity; each run() removes the dialog with PROGRESS_DIALOG_ID and shows
 * the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628598438_95614c9d4b_ErrorToast implements Runnable {
    final Shoutcastradio_1628598438_95614c9d4b outer;

    Shoutcastradio_1628598438_95614c9d4b_ErrorToast(final Shoutcastradio_1628598438_95614c9d4b outer) {
        this.outer = outer;
    }

    @Override
	public final void run() {
        // Dialog 3 is closed before the message appears.
        this.outer.removeDialog(Shoutcastradio_1628598438_95614c9d4b.PROGRESS_DIALOG_ID);
        // The activity is the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
