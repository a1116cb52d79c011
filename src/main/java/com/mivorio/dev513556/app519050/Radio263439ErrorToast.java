/*
 * Runnable for a failed lookup that removes dialog 3 from the stored activity and shows a long
 * unable-to-get-track-info toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263439ErrorToast
implements Runnable {
    final Radio263439 radio;

    Radio263439ErrorToast(Radio263439 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
