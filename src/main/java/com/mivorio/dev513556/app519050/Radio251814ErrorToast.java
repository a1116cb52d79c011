package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251814ErrorToast implements Runnable {

	final Radio251814 this$0;
	
	Radio251814ErrorToast(Radio251814 radio)
	{
	    this$0 = radio;
	}
	
	@Override
	public final void run()
	{
	    this$0.removeDialog(3);
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
