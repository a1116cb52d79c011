/*
 * Runnable for a failed track info request. It removes dialog 3 on the activity, then shows a long
 * failure toast without opening dialog 2.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627137094_524f674224_ErrorToast implements Runnable
{
	final Shoutcastradio_1627137094_524f674224 outer;

	Shoutcastradio_1627137094_524f674224_ErrorToast(final Shoutcastradio_1627137094_524f674224 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
