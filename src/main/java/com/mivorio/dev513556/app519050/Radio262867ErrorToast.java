/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, leaving
 * every trackInfo field unchanged.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262867ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio262867 radio;

    Radio262867ErrorToast(Radio262867 radio262867)
    {
        radio = radio262867;
    }
}
