/*
 * Removes dialog 3 from Radio251632 and shows a long toast from the unable_to_get_track_info
 * string, with the radio as the Context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio251632ErrorToast
  implements Runnable
{
  final Radio251632 radio;

  Radio251632ErrorToast(Radio251632 paramRadio251632)
  {
    this.radio = paramRadio251632;
  }

  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
