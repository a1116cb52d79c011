/*
 * Runnable bound to one radio that reports a failed track-info lookup with a long toast, using the
 * radio as the toast's context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263540ErrorToast implements Runnable {
    final Radio263540 outer;

    Radio263540ErrorToast(Radio263540 radio) {
      outer = radio;
    }

    @Override
    public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is removed before the failure toast appears.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
