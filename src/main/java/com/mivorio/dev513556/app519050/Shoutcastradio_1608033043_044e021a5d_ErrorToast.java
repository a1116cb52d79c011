/*
 * Runnable that closes dialog 3 on the outer activity, then shows the unable-to-get-track-info
 * message as a long toast. No track info field is touched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608033043_044e021a5d_ErrorToast implements Runnable
{

    final Shoutcastradio_1608033043_044e021a5d outer;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, using the outer activity as context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Shoutcastradio_1608033043_044e021a5d_ErrorToast(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d)
    {
        outer = shoutcastradio_1608033043_044e021a5d;
    }
}
