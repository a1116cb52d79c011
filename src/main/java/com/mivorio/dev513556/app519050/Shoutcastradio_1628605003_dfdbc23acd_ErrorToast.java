/*
 * Failure runnable for the outer screen: it dismisses dialog 3 and shows a long toast that track
 * info could not be fetched, without opening dialog 2.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1628605003_dfdbc23acd_ErrorToast implements Runnable {
   final Shoutcastradio_1628605003_dfdbc23acd outer;

   Shoutcastradio_1628605003_dfdbc23acd_ErrorToast(Shoutcastradio_1628605003_dfdbc23acd outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
