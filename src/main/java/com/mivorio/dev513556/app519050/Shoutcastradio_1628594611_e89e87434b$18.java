/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message; the literal 1
 * passed to makeText equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628594611_e89e87434b$18 implements Runnable {
	final Shoutcastradio_1628594611_e89e87434b this$0;
	
	Shoutcastradio_1628594611_e89e87434b$18(Shoutcastradio_1628594611_e89e87434b activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
