package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608033043_044e021a5d_ErrorToast implements Runnable
{

    final Shoutcastradio_1608033043_044e021a5d this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, using the outer activity as context.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1608033043_044e021a5d_ErrorToast(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d)
    {
        this$0 = shoutcastradio_1608033043_044e021a5d;
    }
}
