package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607610125_8e909a6752_ErrorToast implements Runnable {
  final Shoutcastradio_1607610125_8e909a6752 outer;

  Shoutcastradio_1607610125_8e909a6752_ErrorToast(Shoutcastradio_1607610125_8e909a6752 activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The dialog is removed first so the message is not
    // hidden behind it.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
