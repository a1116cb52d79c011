/*
 * Reports a failed track info lookup on Radio251814 by removing dialog 3 and then showing a long
 * failure toast.
 */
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
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
