/*
 * A Runnable bound to one activity that, when run, clears dialog 3 and shows a long toast without
 * touching any track-info field.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Shoutcastradio_1627155374_03e8c6432f_ErrorToast
	implements Runnable
{
	final Shoutcastradio_1627155374_03e8c6432f activity;

	Shoutcastradio_1627155374_03e8c6432f_ErrorToast(Shoutcastradio_1627155374_03e8c6432f shoutcastradio_1627155374_03e8c6432f)
	{
		activity = shoutcastradio_1627155374_03e8c6432f;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The activity itself serves as the toast's Context.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
