/*
 * Runnable for the failure path. It removes dialog 3 on the activity and shows a long toast, so no
 * track info dialog opens.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1608746446_e9fc91fd4d_ErrorToast implements Runnable
{
	final Shoutcastradio_1608746446_e9fc91fd4d activity;

	Shoutcastradio_1608746446_e9fc91fd4d_ErrorToast(Shoutcastradio_1608746446_e9fc91fd4d activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
