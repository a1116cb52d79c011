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
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
