package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627142155_763fcc8680_ErrorToast implements Runnable {
	final Shoutcastradio_1627142155_763fcc8680 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first so the toast appears on
		// its own.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Shoutcastradio_1627142155_763fcc8680_ErrorToast(Shoutcastradio_1627142155_763fcc8680 r1) {
		super();
		outer = r1;
	}
}
