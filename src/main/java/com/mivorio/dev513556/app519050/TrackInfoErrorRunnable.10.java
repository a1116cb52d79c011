/*
 * Closes the activity's loading track info dialog and shows a long toast saying that track info
 * could not be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1628598251_50e38b5dfc outer;
    TrackInfoErrorRunnable(Shoutcastradio_1628598251_50e38b5dfc activity) {
        outer = activity;
    }
    @Override
    public final void run() {
        // 3: loading track info dialog
        outer.removeDialog(3);
        Toast.makeText(
                outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
