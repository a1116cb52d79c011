/*
 * Runnable that removes dialog 3, then shows a long unable_to_get_track_info toast using the outer
 * radio as Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263560ErrorToast
  implements Runnable
{
  final Radio263560 outer;

  Radio263560ErrorToast(Radio263560 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
