/*
 * Removes dialog 3 from Radio251633 and shows a long toast from the unable_to_get_track_info
 * string, using the radio as the Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251633ErrorToast implements Runnable {
    final Radio251633 radio;

    Radio251633ErrorToast(Radio251633 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
