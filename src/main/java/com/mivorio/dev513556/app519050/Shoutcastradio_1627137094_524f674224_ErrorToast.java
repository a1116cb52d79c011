package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627137094_524f674224_ErrorToast implements Runnable
{
	final Shoutcastradio_1627137094_524f674224 this$0;

	Shoutcastradio_1627137094_524f674224_ErrorToast(final Shoutcastradio_1627137094_524f674224 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
