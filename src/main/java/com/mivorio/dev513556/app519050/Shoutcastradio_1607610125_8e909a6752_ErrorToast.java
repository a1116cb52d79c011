package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607610125_8e909a6752_ErrorToast implements Runnable {
  final Shoutcastradio_1607610125_8e909a6752 this$0;

  Shoutcastradio_1607610125_8e909a6752_ErrorToast(Shoutcastradio_1607610125_8e909a6752 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG. The dialog is removed first so the message is not
    // hidden behind it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
