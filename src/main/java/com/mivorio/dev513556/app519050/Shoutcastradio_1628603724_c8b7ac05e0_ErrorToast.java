/*
 * Runnable that stores the activity and, each time it runs, removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast with the activity as Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628603724_c8b7ac05e0_ErrorToast implements Runnable {
    final Shoutcastradio_1628603724_c8b7ac05e0 activity;

    Shoutcastradio_1628603724_c8b7ac05e0_ErrorToast(Shoutcastradio_1628603724_c8b7ac05e0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
