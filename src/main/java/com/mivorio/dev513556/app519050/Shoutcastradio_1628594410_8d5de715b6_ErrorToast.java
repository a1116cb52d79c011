/*
 * Runnable that takes down the outer activity's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628594410_8d5de715b6_ErrorToast implements Runnable {
    final Shoutcastradio_1628594410_8d5de715b6 outer;

    Shoutcastradio_1628594410_8d5de715b6_ErrorToast(final Shoutcastradio_1628594410_8d5de715b6 shoutcastradio_1628594410_8d5de715b6) {
        super();
        outer = shoutcastradio_1628594410_8d5de715b6;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, normally the UI thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
