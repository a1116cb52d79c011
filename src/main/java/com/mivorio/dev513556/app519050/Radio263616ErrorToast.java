/*
 * Runnable that removes dialog 3, then shows a long unable_to_get_track_info toast using the radio
 * as Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263616ErrorToast implements Runnable
{
	final Radio263616 radio;
	Radio263616ErrorToast(Radio263616 afr)
	{
		radio = afr;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
