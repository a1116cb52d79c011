/*
 * Reports a failed track info lookup on Radio251779 by removing dialog 3 and showing
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251779ErrorToast implements Runnable {
    final Radio251779 radio;

    Radio251779ErrorToast(Radio251779 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
