/*
 * Handles a failed track-info lookup by removing dialog 3 from the radio and showing a long toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
   final Radio263442 radio;

   TrackErrorRunnable(Radio263442 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
