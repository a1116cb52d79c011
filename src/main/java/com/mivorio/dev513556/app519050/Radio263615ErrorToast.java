/*
 * Runnable that removes dialog 3 and then shows a long unable_to_get_track_info toast with the
 * radio as Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263615ErrorToast implements Runnable
{

	Radio263615ErrorToast( Radio263615 radio263615)
	{
		radio = radio263615;
	}

	@Override
	public final void run()
	{
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();   
	}

	final Radio263615 radio;
}
