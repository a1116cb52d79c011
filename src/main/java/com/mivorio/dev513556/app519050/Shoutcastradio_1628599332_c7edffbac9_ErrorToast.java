/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Shoutcastradio_1628599332_c7edffbac9_ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The activity serves as the toast's Context; Toast.makeText needs a thread with a Looper.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Shoutcastradio_1628599332_c7edffbac9 activity;


    Shoutcastradio_1628599332_c7edffbac9_ErrorToast(Shoutcastradio_1628599332_c7edffbac9 shoutcastradio_1628599332_c7edffbac)
    {
        activity = shoutcastradio_1628599332_c7edffbac;
    }
}
