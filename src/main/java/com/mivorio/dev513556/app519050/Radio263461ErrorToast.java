/*
 * Runnable that removes dialog 3 and then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263461ErrorToast
  implements Runnable
{
  final Radio263461 radio;

  Radio263461ErrorToast(Radio263461 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
