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
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
