/*
 * Runnable run when track info cannot be obtained: it removes dialog 3, then shows a long toast
 * saying so; no track fields or flags are touched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607942833_fde8b5a95c_ErrorToast
  implements Runnable
{
  final Shoutcastradio_1607942833_fde8b5a95c outer;

  Shoutcastradio_1607942833_fde8b5a95c_ErrorToast(Shoutcastradio_1607942833_fde8b5a95c activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Removes dialog 3 first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
