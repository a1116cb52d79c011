/*
 * Runnable that removes the outer activity's dialog 3 and shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628593601_86fc9d15be_ErrorToast implements Runnable {
    final Shoutcastradio_1628593601_86fc9d15be outer;

    Shoutcastradio_1628593601_86fc9d15be_ErrorToast(Shoutcastradio_1628593601_86fc9d15be outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The activity is the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
