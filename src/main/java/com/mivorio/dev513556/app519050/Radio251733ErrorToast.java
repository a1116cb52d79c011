package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251733ErrorToast implements Runnable {
    private final Radio251733 activity;

    Radio251733ErrorToast(Radio251733 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
