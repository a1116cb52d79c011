/*
 * Runnable that takes down the activity's dialog 3 and shows a long failure toast, leaving track
 * fields and dialog 2 untouched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast.
 */
final class Shoutcastradio_1607187929_4bb0a66d7e_ErrorToast
  implements Runnable
{
  final Shoutcastradio_1607187929_4bb0a66d7e activity;

  Shoutcastradio_1607187929_4bb0a66d7e_ErrorToast(Shoutcastradio_1607187929_4bb0a66d7e activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Removed, not just dismissed, so it is rebuilt next time.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
