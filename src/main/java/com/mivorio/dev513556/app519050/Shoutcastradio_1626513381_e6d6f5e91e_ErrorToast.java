/*
 * Runnable reporting a failed track-info lookup: it removes the activity's managed dialog 3, then
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1626513381_e6d6f5e91e_ErrorToast implements Runnable {
    final Shoutcastradio_1626513381_e6d6f5e91e outer;

    Shoutcastradio_1626513381_e6d6f5e91e_ErrorToast(Shoutcastradio_1626513381_e6d6f5e91e paramActivity) {
        outer = paramActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
