/*
 * Runnable for the failed lookup: it removes dialog 3 and shows a long toast saying track info is
 * unavailable, leaving the activity's track fields and flags unchanged.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607943263_8b20a4e8f7_ErrorToast
    implements Runnable
{

    Shoutcastradio_1607943263_8b20a4e8f7_ErrorToast(Shoutcastradio_1607943263_8b20a4e8f7 activity)
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 outer;
}
