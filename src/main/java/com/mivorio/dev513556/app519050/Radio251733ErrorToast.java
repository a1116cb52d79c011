/*
 * Reports a failed track info lookup on Radio251733 by removing dialog 3 and then showing a long
 * toast with the failure message.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251733ErrorToast implements Runnable {
    private final Radio251733 activity;

    Radio251733ErrorToast(Radio251733 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
