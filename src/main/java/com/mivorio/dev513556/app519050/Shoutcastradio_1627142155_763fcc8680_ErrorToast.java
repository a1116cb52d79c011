package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627142155_763fcc8680_ErrorToast implements Runnable {
	final Shoutcastradio_1627142155_763fcc8680 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast appears on
		// its own.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Shoutcastradio_1627142155_763fcc8680_ErrorToast(Shoutcastradio_1627142155_763fcc8680 r1) {
		super();
		outer = r1;
	}
}
