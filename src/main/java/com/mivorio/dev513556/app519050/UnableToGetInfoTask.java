/*
 * Removes dialog 3 from the given radio and shows a long toast saying that the track info could
 * not be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Radio263434 radio;

    UnableToGetInfoTask(Radio263434 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
