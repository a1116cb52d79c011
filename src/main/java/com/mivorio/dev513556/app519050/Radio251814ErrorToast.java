package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251814ErrorToast implements Runnable {

	final Radio251814 outer;
	
	Radio251814ErrorToast(Radio251814 radio)
	{
	    outer = radio;
	}
	
	@Override
	public final void run()
	{
	    outer.removeDialog(3);
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
