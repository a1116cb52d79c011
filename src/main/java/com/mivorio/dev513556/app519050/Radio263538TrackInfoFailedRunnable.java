/*
 * Handles a failed track-info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263538TrackInfoFailedRunnable implements Runnable {
    final Radio263538 outer;

    Radio263538TrackInfoFailedRunnable(Radio263538 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
