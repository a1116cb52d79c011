/*
 * Runnable that removes the activity's dialog 3, then shows a long toast reporting that track info
 * could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628591633_1eef782af1_ErrorToast
  implements Runnable
{
  final Shoutcastradio_1628591633_1eef782af1 activity;

  Shoutcastradio_1628591633_1eef782af1_ErrorToast(Shoutcastradio_1628591633_1eef782af1 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Toast.makeText needs a thread with a Looper, so run this on the UI thread.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
