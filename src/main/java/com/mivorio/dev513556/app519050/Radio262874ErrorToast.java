/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with Radio262874
 * as its Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262874ErrorToast implements Runnable {
    final Radio262874 radio;

    Radio262874ErrorToast(Radio262874 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
