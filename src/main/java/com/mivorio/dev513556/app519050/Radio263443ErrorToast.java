/*
 * Runnable that closes dialog 3 and reports by long toast that track info was unavailable, leaving
 * the trackInfo fields unchanged.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263443ErrorToast implements Runnable
{
    final Radio263443 radio;

    Radio263443ErrorToast(Radio263443 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
