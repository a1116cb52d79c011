/*
 * Closes the owner's getting-track-info dialog and shows a long toast saying the track info
 * couldn't be fetched, using the owner as the toast's context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final Radio262677 owner;

    TrackInfoErrorRunnable(Radio262677 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio262677.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
