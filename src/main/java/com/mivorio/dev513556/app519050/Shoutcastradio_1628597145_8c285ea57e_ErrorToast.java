package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628597145_8c285ea57e_ErrorToast
    implements Runnable
{

    final Shoutcastradio_1628597145_8c285ea57e outer;

    Shoutcastradio_1628597145_8c285ea57e_ErrorToast(Shoutcastradio_1628597145_8c285ea57e activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
