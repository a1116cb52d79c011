package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/** Anonymous runnable to call when the track info could not be retrieved.
  */
final class Shoutcastradio_1627155748_c05edcf05c_ErrorToast implements Runnable
{
	final Shoutcastradio_1627155748_c05edcf05c activity;

	Shoutcastradio_1627155748_c05edcf05c_ErrorToast(Shoutcastradio_1627155748_c05edcf05c activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Dialog 3 is removed first, then only a long toast is shown and no track info dialog is
		// opened.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
