/*
 * Keeps only the activity reference; each run() removes the activity's dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be retrieved.
 */
final class Shoutcastradio_1628596383_e840b7e8a4_ErrorToast
    implements Runnable
{

    final Shoutcastradio_1628596383_e840b7e8a4 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity itself is the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Shoutcastradio_1628596383_e840b7e8a4_ErrorToast(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4)
    {
        outer = shoutcastradio_1628596383_e840b7e8a4;
    }
}
