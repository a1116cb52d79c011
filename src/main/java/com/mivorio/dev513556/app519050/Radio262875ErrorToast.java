/*
 * Closes the radio's DIALOG_GETTING_TRACK_INFO dialog, then shows a long unable_to_get_track_info
 * toast, with the radio as the toast's Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262875ErrorToast implements Runnable
{
	final Radio262875 radio;
	
	Radio262875ErrorToast(final Radio262875 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(Radio262875.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
