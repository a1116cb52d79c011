/*
 * Runnable that closes dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * so it must run on the UI thread.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628543506_76463cc162$18 implements Runnable {
	Shoutcastradio_1628543506_76463cc162$18(
			final Shoutcastradio_1628543506_76463cc162 parent ) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Shoutcastradio_1628543506_76463cc162 parent;
}
