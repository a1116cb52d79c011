/*
 * Removes dialog 3 from the radio, which also serves as the Context for a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio263614 radio;

    TrackInfoErrorTask(final Radio263614 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
