/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast, using Radio262871 as the
 * Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262871ErrorToast implements Runnable {
	final Radio262871 outer;
	
	Radio262871ErrorToast(Radio262871 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// 3: wait-for-track-info dialog
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
