/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628595232_c38802ee29_ErrorToast implements Runnable {
    final Shoutcastradio_1628595232_c38802ee29 owner;

    Shoutcastradio_1628595232_c38802ee29_ErrorToast(
            final Shoutcastradio_1628595232_c38802ee29 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner activity is the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
