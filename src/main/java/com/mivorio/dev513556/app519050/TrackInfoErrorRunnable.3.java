package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio262869 radio;
    TrackInfoErrorRunnable(Radio262869 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Unlike the success paths, this neither cancels the request nor shows dialog 2.
        radio.removeDialog(3);
        Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
