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
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
