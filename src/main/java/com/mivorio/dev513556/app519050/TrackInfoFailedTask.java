/*
 * Removes dialog 3 on the outer Shoutcastradio_1628599109_4ded5d99dd and shows a long toast saying
 * track info could not be fetched; it uses the outer object as the toast context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final  Shoutcastradio_1628599109_4ded5d99dd outer;
    
    TrackInfoFailedTask(
    	Shoutcastradio_1628599109_4ded5d99dd radio
    ) {
        super();
        this.outer = radio;
    }
    
    @Override
    public final void run() {
        final Shoutcastradio_1628599109_4ded5d99dd radio = this.outer;
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
