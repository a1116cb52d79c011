package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607608487_35bbcad123_ErrorToast
  implements Runnable
{
  final Shoutcastradio_1607608487_35bbcad123 activity;

  Shoutcastradio_1607608487_35bbcad123_ErrorToast(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the
    // message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
