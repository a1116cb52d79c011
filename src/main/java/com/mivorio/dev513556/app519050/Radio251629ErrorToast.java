/*
 * Runnable that removes dialog 3 on Radio251629 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Something went wrong.
 * 
 */
final class Radio251629ErrorToast implements Runnable {

	final Radio251629 outer;
	
	Radio251629ErrorToast(Radio251629 outer_) {
		outer = outer_;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
        			   Toast.LENGTH_LONG).show();
	}
}
