/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class ShowErrorRunnable implements Runnable {
	final Shoutcastradio_1628545175_ce1a42fd82 activity;
    
    ShowErrorRunnable(
    		final Shoutcastradio_1628545175_ce1a42fd82 activity) {
    	this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
