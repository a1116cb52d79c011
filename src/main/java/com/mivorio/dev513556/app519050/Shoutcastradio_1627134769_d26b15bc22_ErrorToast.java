/*
 * Runnable that removes dialog 3 on the outer activity, then shows a long toast with the
 * track-info failure message.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627134769_d26b15bc22_ErrorToast implements Runnable
{
    /**
     * This activity owns the dialog and is also the toast's Context.
     */
    final Shoutcastradio_1627134769_d26b15bc22 outer;
    
    Shoutcastradio_1627134769_d26b15bc22_ErrorToast(final Shoutcastradio_1627134769_d26b15bc22 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The failure toast appears instead of the info dialog.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
