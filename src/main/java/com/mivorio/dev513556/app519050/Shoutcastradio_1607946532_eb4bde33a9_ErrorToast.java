/*
 * Runnable for the failure path: it removes dialog 3 and shows a long toast saying track info
 * could not be obtained, leaving the activity's track fields as they were.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607946532_eb4bde33a9_ErrorToast implements Runnable {
    final Shoutcastradio_1607946532_eb4bde33a9 activity;

    Shoutcastradio_1607946532_eb4bde33a9_ErrorToast(com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
