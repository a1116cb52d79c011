/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628599519_f32beda527$18 implements Runnable {
    final Shoutcastradio_1628599519_f32beda527 outer;

    Shoutcastradio_1628599519_f32beda527$18(Shoutcastradio_1628599519_f32beda527 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
