package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628597145_8c285ea57e_ErrorToast
    implements Runnable
{

    final Shoutcastradio_1628597145_8c285ea57e this$0;

    Shoutcastradio_1628597145_8c285ea57e_ErrorToast(Shoutcastradio_1628597145_8c285ea57e activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
