/*
 * Runnable that drops dialog 3 and shows a long toast saying the track info could not be got; its
 * only state is the activity it acts on.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628601832_171ce0fbc2_ErrorToast implements Runnable {

    Shoutcastradio_1628601832_171ce0fbc2_ErrorToast(Shoutcastradio_1628601832_171ce0fbc2 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Shoutcastradio_1628601832_171ce0fbc2 activity;
}
