/*
 * When run, removes dialog 3 from the activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607614719_f590986c64_ErrorToast
        implements Runnable {
    final Shoutcastradio_1607614719_f590986c64 outer;

    Shoutcastradio_1607614719_f590986c64_ErrorToast(Shoutcastradio_1607614719_f590986c64 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 goes away before the toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
