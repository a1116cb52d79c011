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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1628596383_e840b7e8a4_ErrorToast(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4)
    {
        outer = shoutcastradio_1628596383_e840b7e8a4;
    }
}
