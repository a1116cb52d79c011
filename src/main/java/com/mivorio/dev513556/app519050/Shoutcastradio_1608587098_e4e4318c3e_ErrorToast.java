/*
 * Runnable that drops the activity's managed dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string, reporting a failed track-info lookup.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608587098_e4e4318c3e_ErrorToast implements Runnable {
    final Shoutcastradio_1608587098_e4e4318c3e outer;

    Shoutcastradio_1608587098_e4e4318c3e_ErrorToast(Shoutcastradio_1608587098_e4e4318c3e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
