/*
 * Removes dialog 3 on the owner and shows a toast saying the track info could not be fetched;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Shoutcastradio_1628596567_361f44350b owner;

  TrackInfoErrorRunnable(Shoutcastradio_1628596567_361f44350b owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
