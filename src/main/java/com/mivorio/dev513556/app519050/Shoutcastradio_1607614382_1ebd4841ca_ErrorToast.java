/*
 * Runnable for the failure path: it removes dialog 3 from the activity and shows a long toast
 * saying track info could not be obtained, leaving the track fields unchanged.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607614382_1ebd4841ca_ErrorToast implements Runnable {
   final Shoutcastradio_1607614382_1ebd4841ca outer;

   Shoutcastradio_1607614382_1ebd4841ca_ErrorToast(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca) {
      this.outer = shoutcastradio_1607614382_1ebd4841ca;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
