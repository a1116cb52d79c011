/*
 * Runnable holding one radio that, when run, reports a failed track-info lookup with a long toast
 * shown over that radio.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263555ErrorToast
  implements Runnable
{
  final Radio263555 outer;

  Radio263555ErrorToast(Radio263555 paramRadio263555)
  {
    this.outer = paramRadio263555;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed before the message appears.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
