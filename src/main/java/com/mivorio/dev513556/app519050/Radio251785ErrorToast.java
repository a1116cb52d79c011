/*
 * Reports a failed track info lookup on Radio251785: dialog 3 is removed, then a long toast shows
 * the failure.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251785ErrorToast implements Runnable {
	final Radio251785 outer;

	Radio251785ErrorToast(Radio251785 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
