/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched, with the owner as the toast's context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608586742_00eebe748c_ErrorToastRunnable implements Runnable {
    
    final Shoutcastradio_1608586742_00eebe748c owner;
    
    Shoutcastradio_1608586742_00eebe748c_ErrorToastRunnable(Shoutcastradio_1608586742_00eebe748c outerInstance) {
        owner = outerInstance;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    
}
