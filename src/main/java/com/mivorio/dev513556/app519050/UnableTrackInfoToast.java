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
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
