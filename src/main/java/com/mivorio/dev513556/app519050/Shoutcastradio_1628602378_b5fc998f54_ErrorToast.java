/*
 * Runnable whose only state is the activity reference; each run removes dialog 3 and shows the
 * unable_to_get_track_info message, with the activity serving as the toast's Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628602378_b5fc998f54_ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1628602378_b5fc998f54 activity;

    Shoutcastradio_1628602378_b5fc998f54_ErrorToast(Shoutcastradio_1628602378_b5fc998f54 shoutcastradio_1628602378_b5fc998f)
    {
        activity = shoutcastradio_1628602378_b5fc998f;
    }
}
