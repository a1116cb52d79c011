package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262680ErrorToast implements Runnable {

    final Radio262680 this$0;

    Radio262680ErrorToast(Radio262680 radio262680) {
        this$0 = radio262680;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3, then reports the failure as a toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
