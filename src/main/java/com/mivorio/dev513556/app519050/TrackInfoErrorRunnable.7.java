/*
 * Runnable that removes the activity's dialog 3 and shows a long toast reporting that track
 * information could not be retrieved.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1608663249_ac58150f56 activity;

    TrackInfoErrorRunnable(Shoutcastradio_1608663249_ac58150f56 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
