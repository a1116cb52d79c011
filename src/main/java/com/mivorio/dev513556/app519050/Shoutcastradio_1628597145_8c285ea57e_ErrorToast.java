/*
 * Runnable that, each time it runs, removes the activity's dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628597145_8c285ea57e_ErrorToast
    implements Runnable
{

    /**
     * Used both to remove the dialog and as the toast's Context.
     */
    final Shoutcastradio_1628597145_8c285ea57e outer;

    Shoutcastradio_1628597145_8c285ea57e_ErrorToast(Shoutcastradio_1628597145_8c285ea57e activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
