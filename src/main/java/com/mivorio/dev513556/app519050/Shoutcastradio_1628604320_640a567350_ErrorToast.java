/*
 * Runnable that drops dialog 3 and shows a long toast telling the user the track info could not be
 * got.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628604320_640a567350_ErrorToast implements Runnable {
  final Shoutcastradio_1628604320_640a567350 outer;

  Shoutcastradio_1628604320_640a567350_ErrorToast(Shoutcastradio_1628604320_640a567350 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
