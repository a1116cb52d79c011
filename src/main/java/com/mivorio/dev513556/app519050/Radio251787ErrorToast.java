/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Radio251787 as the toast's Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251787ErrorToast
	implements Runnable
{
	final Radio251787 radio;

	Radio251787ErrorToast(Radio251787 r)
	{
		super();
		radio = r;
	}

	@Override
	public final void run()
	{
	   radio.removeDialog(3);

	   Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
		.show();
	}
}
