/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using
 * Radio262680 as the Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262680ErrorToast implements Runnable {

    final Radio262680 outer;

    Radio262680ErrorToast(Radio262680 radio262680) {
        outer = radio262680;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
