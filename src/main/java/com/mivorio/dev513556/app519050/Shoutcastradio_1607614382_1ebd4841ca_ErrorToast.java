package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607614382_1ebd4841ca_ErrorToast implements Runnable {
   final Shoutcastradio_1607614382_1ebd4841ca this$0;

   Shoutcastradio_1607614382_1ebd4841ca_ErrorToast(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca) {
      this.this$0 = shoutcastradio_1607614382_1ebd4841ca;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
