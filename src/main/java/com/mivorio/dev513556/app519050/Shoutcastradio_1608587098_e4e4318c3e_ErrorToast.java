package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, leaving every track info field unchanged.
 */
final class Shoutcastradio_1608587098_e4e4318c3e_ErrorToast implements Runnable {
    final Shoutcastradio_1608587098_e4e4318c3e this$0;

    Shoutcastradio_1608587098_e4e4318c3e_ErrorToast(Shoutcastradio_1608587098_e4e4318c3e this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
