/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class UnableTrackInfoToast
  implements Runnable
{
  final Radio251805 owner;
  
  UnableTrackInfoToast(Radio251805 radio)
  {
    this.owner = radio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
