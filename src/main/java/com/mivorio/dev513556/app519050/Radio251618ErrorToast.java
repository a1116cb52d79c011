/*
 * As a task, removes dialog 3 from the radio screen and shows a long "unable to get track info"
 * toast instead.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251618ErrorToast
	implements Runnable
{
	final Radio251618 radio;

	Radio251618ErrorToast(Radio251618 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
