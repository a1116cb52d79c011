/*
 * Removes dialog 3 on Radio263468 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio263468 radio;

	TrackInfoErrorRunnable(Radio263468 radio)
	{
		this.radio = radio;
	}

	@Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
