/*
 * Runnable that removes dialog 3 from the stored activity, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262870ErrorToast implements Runnable {
    final Radio262870 activity;

    Radio262870ErrorToast(Radio262870 radio) {
        activity = radio;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
